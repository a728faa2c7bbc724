package obbebex;

/**
 * What a messenger reports.
 */
public interface ServerListener {
    void onMessage(Message message);

    void onOpenNotice(Member opener);

    /**
     * A peer entered, answered an entry or changed its state.
     */
    void onMemberEntry(Member member);

    void onMemberExit(Member member);
}
