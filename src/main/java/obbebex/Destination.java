/*
 * Value object for one message recipient, holding launcher, login, computer and user names,
 * address, port and whether sending to it succeeded; it can write itself as a destination XML
 * element.
 */
package obbebex;

import java.io.IOException;
import java.io.Writer;

import jp.selnolio.tools.Tool;

/**
 * メッセージの宛先1件を表す。
 */
public class Destination {
    private String launchId;
    private String loginName;
    private String computerName;
    private String userName;
    private String ipAddress;
    private int port;
    private boolean result;

    /**
     * Leaves every string null, port 0 and result false until the setters run.
     */
    public Destination()
    {
    }

    /**
     * @param launchId 宛先が所属するランチャ識別子
     * @param loginName ログオン名
     * @param computerName コンピュータ名
     * @param userName ユーザ名
     * @param ipAddress IPアドレス
     * @param port ポート番号
     * @param result 送信した時に成功したか否か
     */
    public Destination(String launchId, String loginName, String computerName, String userName, String ipAddress, int port, boolean result)
    {
        this.launchId = launchId;
        this.result = result;
        this.loginName = loginName;
        this.computerName = computerName;
        this.userName = userName;
        this.ipAddress = ipAddress;
        this.port = port;
    }

    /**
     * Writes the fields as child elements in a fixed order: destlaunchid, result, destloginname,
     * destcomputername, destusername, ipaddress, port; the port goes out as decimal text and
     * result through the boolean form of writeElement.
     */
    public void writeXml(Writer w) throws IOException
    {
        Tool.writeStartElement(w, "destination");
            Tool.writeElement(w, "destlaunchid", launchId);
            Tool.writeElement(w, "result", result);
            Tool.writeElement(w, "destloginname", loginName);
            Tool.writeElement(w, "destcomputername", computerName);
            Tool.writeElement(w, "destusername", userName);
            Tool.writeElement(w, "ipaddress", ipAddress);
            Tool.writeElement(w, "port", Integer.toString(port));
        Tool.writeEndElement(w, "destination");
    }

    public String getComputerName()
    {
        return computerName;
    }

    public String getLaunchId()
    {
        return launchId;
    }

    public String getLoginName()
    {
        return loginName;
    }

    public boolean getResult()
    {
        return result;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setComputerName(String computerName)
    {
        this.computerName = computerName;
    }

    public void setLaunchId(String launchId)
    {
        this.launchId = launchId;
    }

    public void setLoginName(String loginName)
    {
        this.loginName = loginName;
    }

    public void setResult(boolean result)
    {
        this.result = result;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * Identity is the IP address alone, so two destinations on the same address but with different
     * ports or launch identifiers give the same identifier.
     */
    public String getIdentifier()
    {
        return ipAddress;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    /**
     * Lists every field for logging; null names are printed as null.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer("Destination{");
        sb.append("launchId=").append(launchId);
        sb.append(", loginName=").append(loginName);
        sb.append(", computerName=").append(computerName);
        sb.append(", userName=").append(userName);
        sb.append(", ipAddress=").append(ipAddress);
        sb.append(", port=").append(port);
        sb.append(", result=").append(result);
        sb.append('}');
        return sb.toString();
    }
}
