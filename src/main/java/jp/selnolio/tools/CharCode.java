/*
 * Computes where a word-wise caret move lands in one line of text by splitting the line into runs
 * of chars that share both a category from getType and a group from getCodeGroup. getCodeGroup
 * finds a code point's Unicode block with a binary search over blocks. It then merges all CJK
 * ideograph blocks into one group, and marks kana sound and repeat marks as KanaModifier so they
 * stick to a preceding hiragana or katakana letter. The two movement methods take an absolute
 * caret offset and the absolute offset of the line start, scan the line from the caret and return
 * an absolute offset. At a line edge they step over the platform line separator instead. No method
 * keeps mutable state, so the static methods may be called in any order.
 */
package jp.selnolio.tools;

import java.util.Arrays;

public class CharCode {

	/**
	 * System dependent character length of EOL mark,
	 * which is used by caret movement.
	 */
	private final static int LEN_EOL = System.getProperty("line.separator").length();

	/**
	 * Start code points of the Unicode blocks, indexed by block number.
	 * The last entry is the end of the code space.
	 */
	public static final int[] blocks = {
		/*   0 */ 0x0000, 0x0080, 0x0100, 0x0180, 0x0250, 0x02B0, 0x0300, 0x0370,
		/*   8 */ 0x0400, 0x0500, 0x0530, 0x0590, 0x0600, 0x0700, 0x0750, 0x0780,
		/*  16 */ 0x07C0, 0x0800, 0x0840, 0x0860, 0x08A0, 0x0900, 0x0980, 0x0A00,
		/*  24 */ 0x0A80, 0x0B00, 0x0B80, 0x0C00, 0x0C80, 0x0D00, 0x0D80, 0x0E00,
		/*  32 */ 0x0E80, 0x0F00, 0x1000, 0x10A0, 0x1100, 0x1200, 0x1380, 0x13A0,
		/*  40 */ 0x1400, 0x1680, 0x16A0, 0x1700, 0x1720, 0x1740, 0x1760, 0x1780,
		/*  48 */ 0x1800, 0x18B0, 0x1900, 0x1950, 0x1980, 0x19E0, 0x1A00, 0x1A20,
		/*  56 */ 0x1AB0, 0x1B00, 0x1B80, 0x1BC0, 0x1C00, 0x1C50, 0x1C80, 0x1CC0,
		/*  64 */ 0x1CD0, 0x1D00, 0x1D80, 0x1DC0, 0x1E00, 0x1F00, 0x2000, 0x2070,
		/*  72 */ 0x20A0, 0x20D0, 0x2100, 0x2150, 0x2190, 0x2200, 0x2300, 0x2400,
		/*  80 */ 0x2440, 0x2460, 0x2500, 0x2580, 0x25A0, 0x2600, 0x2700, 0x27C0,
		/*  88 */ 0x27F0, 0x2800, 0x2900, 0x2980, 0x2A00, 0x2B00, 0x2C00, 0x2C60,
		/*  96 */ 0x2C80, 0x2D00, 0x2D30, 0x2D80, 0x2DE0, 0x2E00, 0x2E80, 0x2F00,
		/* 104 */ 0x2FE0, 0x2FF0, 0x3000, 0x3040, 0x30A0, 0x3100, 0x3130, 0x3190,
		/* 112 */ 0x31A0, 0x31C0, 0x31F0, 0x3200, 0x3300, 0x3400, 0x4DC0, 0x4E00,
		/* 120 */ 0xA000, 0xA490, 0xA4D0, 0xA500, 0xA640, 0xA6A0, 0xA700, 0xA720,
		/* 128 */ 0xA800, 0xA830, 0xA840, 0xA880, 0xA8E0, 0xA900, 0xA930, 0xA960,
		/* 136 */ 0xA980, 0xA9E0, 0xAA00, 0xAA60, 0xAA80, 0xAAE0, 0xAB00, 0xAB30,
		/* 144 */ 0xABC0, 0xAC00, 0xD7B0, 0xD800, 0xDB80, 0xDC00, 0xE000, 0xF900,
		/* 152 */ 0xFB00, 0xFB50, 0xFE00, 0xFE10, 0xFE20, 0xFE30, 0xFE50, 0xFE70,
		/* 160 */ 0xFF00, 0xFFF0, 0x10000, 0x10080, 0x10100, 0x10140, 0x10190, 0x101D0,
		/* 168 */ 0x10200, 0x10280, 0x102A0, 0x102E0, 0x10300, 0x10330, 0x10350, 0x10380,
		/* 176 */ 0x103A0, 0x103E0, 0x10400, 0x10450, 0x10480, 0x104B0, 0x10800, 0x10840,
		/* 184 */ 0x10860, 0x10900, 0x10920, 0x10940, 0x10980, 0x109A0, 0x10A00, 0x10A60,
		/* 192 */ 0x10A80, 0x10B00, 0x10B40, 0x10B60, 0x10B80, 0x10C00, 0x10C50, 0x10E60,
		/* 200 */ 0x10E80, 0x11000, 0x11080, 0x110D0, 0x11100, 0x11150, 0x11180, 0x111E0,
		/* 208 */ 0x11680, 0x116D0, 0x12000, 0x12400, 0x12480, 0x13000, 0x13430, 0x16800,
		/* 216 */ 0x16A40, 0x16F00, 0x16FA0, 0x1B000, 0x1B100, 0x1D000, 0x1D100, 0x1D200,
		/* 224 */ 0x1D250, 0x1D300, 0x1D360, 0x1D380, 0x1D400, 0x1D800, 0x1EE00, 0x1EF00,
		/* 232 */ 0x1F000, 0x1F030, 0x1F0A0, 0x1F100, 0x1F200, 0x1F300, 0x1F600, 0x1F650,
		/* 240 */ 0x1F680, 0x1F700, 0x1F780, 0x20000, 0x2A6E0, 0x2A700, 0x2B740, 0x2B820,
		/* 248 */ 0x2F800, 0x2FA20, 0xE0000, 0xE0080, 0xE0100, 0xE01F0, 0xF0000, 0x100000,
		/* 256 */ 0x110000,
	};

	/**
	 * These are indexes into blocks; KanaModifier is the group of a char that attaches to
	 * the preceding kana.
	 */
	public static final int KanaModifier = -1;
	/**
	 * Each value below is a position in blocks, so the values must be kept in step whenever an
	 * entry is added to or removed from that table. Some positions, such as 19, have no name here
	 * but can still be returned by getUnicodeBlock.
	 */
	public static final int BasicLatin = 0;
	public static final int Latin1Supplement = 1;
	public static final int LatinExtendedA = 2;
	public static final int LatinExtendedB = 3;
	public static final int IPAExtensions = 4;
	public static final int SpacingModifierLetters = 5;
	public static final int CombiningDiacriticalMarks = 6;
	public static final int GreekandCoptic = 7;
	public static final int Cyrillic = 8;
	public static final int CyrillicSupplement = 9;
	public static final int Armenian = 10;
	public static final int Hebrew = 11;
	public static final int Arabic = 12;
	public static final int Syriac = 13;
	public static final int ArabicSupplement = 14;
	public static final int Thaana = 15;
	public static final int NKo = 16;
	public static final int Samaritan = 17;
	public static final int Mandaic = 18;
	public static final int ArabicExtendedA = 20;
	public static final int Devanagari = 21;
	public static final int Bengali = 22;
	public static final int Gurmukhi = 23;
	public static final int Gujarati = 24;
	public static final int Oriya = 25;
	public static final int Tamil = 26;
	public static final int Telugu = 27;
	public static final int Kannada = 28;
	public static final int Malayalam = 29;
	public static final int Sinhala = 30;
	public static final int Thai = 31;
	public static final int Lao = 32;
	public static final int Tibetan = 33;
	public static final int Myanmar = 34;
	public static final int Georgian = 35;
	public static final int HangulJamo = 36;
	public static final int Ethiopic = 37;
	public static final int EthiopicSupplement = 38;
	public static final int Cherokee = 39;
	public static final int UnifiedCanadianAboriginalSyllabics = 40;
	public static final int Ogham = 41;
	public static final int Runic = 42;
	public static final int Tagalog = 43;
	public static final int Hanunoo = 44;
	public static final int Buhid = 45;
	public static final int Tagbanwa = 46;
	public static final int Khmer = 47;
	public static final int Mongolian = 48;
	public static final int UnifiedCanadianAboriginalSyllabicsExtended = 49;
	public static final int Limbu = 50;
	public static final int TaiLe = 51;
	public static final int NewTaiLue = 52;
	public static final int KhmerSymbols = 53;
	public static final int Buginese = 54;
	public static final int TaiTham = 55;
	public static final int Balinese = 57;
	public static final int Sundanese = 58;
	public static final int Batak = 59;
	public static final int Lepcha = 60;
	public static final int OlChiki = 61;
	public static final int SundaneseSupplement = 63;
	public static final int VedicExtensions = 64;
	public static final int PhoneticExtensions = 65;
	public static final int PhoneticExtensionsSupplement = 66;
	public static final int CombiningDiacriticalMarksSupplement = 67;
	public static final int LatinExtendedAdditional = 68;
	public static final int GreekExtended = 69;
	public static final int GeneralPunctuation = 70;
	public static final int SuperscriptsandSubscripts = 71;
	public static final int CurrencySymbols = 72;
	public static final int CombiningDiacriticalMarksforSymbols = 73;
	public static final int LetterlikeSymbols = 74;
	public static final int NumberForms = 75;
	public static final int Arrows = 76;
	public static final int MathematicalOperators = 77;
	public static final int MiscellaneousTechnical = 78;
	public static final int ControlPictures = 79;
	public static final int OpticalCharacterRecognition = 80;
	public static final int EnclosedAlphanumerics = 81;
	public static final int BoxDrawing = 82;
	public static final int BlockElements = 83;
	public static final int GeometricShapes = 84;
	public static final int MiscellaneousSymbols = 85;
	public static final int Dingbats = 86;
	public static final int MiscellaneousMathematicalSymbolsA = 87;
	public static final int SupplementalArrowsA = 88;
	public static final int BraillePatterns = 89;
	public static final int SupplementalArrowsB = 90;
	public static final int MiscellaneousMathematicalSymbolsB = 91;
	public static final int SupplementalMathematicalOperators = 92;
	public static final int MiscellaneousSymbolsandArrows = 93;
	public static final int Glagolitic = 94;
	public static final int LatinExtendedC = 95;
	public static final int Coptic = 96;
	public static final int GeorgianSupplement = 97;
	public static final int Tifinagh = 98;
	public static final int EthiopicExtended = 99;
	public static final int CyrillicExtendedA = 100;
	public static final int SupplementalPunctuation = 101;
	public static final int CJKRadicalsSupplement = 102;
	public static final int KangxiRadicals = 103;
	public static final int IdeographicDescriptionCharacters = 105;
	public static final int CJKSymbolsandPunctuation = 106;
	public static final int Hiragana = 107;
	public static final int Katakana = 108;
	public static final int Bopomofo = 109;
	public static final int HangulCompatibilityJamo = 110;
	public static final int Kanbun = 111;
	public static final int BopomofoExtended = 112;
	public static final int CJKStrokes = 113;
	public static final int KatakanaPhoneticExtensions = 114;
	public static final int EnclosedCJKLettersandMonths = 115;
	public static final int CJKCompatibility = 116;
	public static final int CJKUnifiedIdeographsExtensionA = 117;
	public static final int YijingHexagramSymbols = 118;
	public static final int CJKUnifiedIdeographs = 119;
	public static final int YiSyllables = 120;
	public static final int YiRadicals = 121;
	public static final int Lisu = 122;
	public static final int Vai = 123;
	public static final int CyrillicExtendedB = 124;
	public static final int Bamum = 125;
	public static final int ModifierToneLetters = 126;
	public static final int LatinExtendedD = 127;
	public static final int SylotiNagri = 128;
	public static final int CommonIndicNumberForms = 129;
	public static final int Phagspa = 130;
	public static final int Saurashtra = 131;
	public static final int DevanagariExtended = 132;
	public static final int KayahLi = 133;
	public static final int Rejang = 134;
	public static final int HangulJamoExtendedA = 135;
	public static final int Javanese = 136;
	public static final int Cham = 138;
	public static final int MyanmarExtendedA = 139;
	public static final int TaiViet = 140;
	public static final int MeeteiMayekExtensions = 141;
	public static final int EthiopicExtendedA = 142;
	public static final int MeeteiMayek = 144;
	public static final int HangulSyllables = 145;
	public static final int HangulJamoExtendedB = 146;
	public static final int HighSurrogates = 147;
	public static final int HighPrivateUseSurrogates = 148;
	public static final int LowSurrogates = 149;
	public static final int PrivateUseArea = 150;
	public static final int CJKCompatibilityIdeographs = 151;
	public static final int AlphabeticPresentationForms = 152;
	public static final int ArabicPresentationFormsA = 153;
	public static final int VariationSelectors = 154;
	public static final int VerticalForms = 155;
	public static final int CombiningHalfMarks = 156;
	public static final int CJKCompatibilityForms = 157;
	public static final int SmallFormVariants = 158;
	public static final int ArabicPresentationFormsB = 159;
	public static final int HalfwidthandFullwidthForms = 160;
	public static final int Specials = 161;
	public static final int LinearBSyllabary = 162;
	public static final int LinearBIdeograms = 163;
	public static final int AegeanNumbers = 164;
	public static final int AncientGreekNumbers = 165;
	public static final int AncientSymbols = 166;
	public static final int PhaistosDisc = 167;
	public static final int Lycian = 169;
	public static final int Carian = 170;
	public static final int OldItalic = 172;
	public static final int Gothic = 173;
	public static final int Ugaritic = 175;
	public static final int OldPersian = 176;
	public static final int Deseret = 178;
	public static final int Shavian = 179;
	public static final int Osmanya = 180;
	public static final int CypriotSyllabary = 182;
	public static final int ImperialAramaic = 183;
	public static final int Phoenician = 185;
	public static final int Lydian = 186;
	public static final int MeroiticHieroglyphs = 188;
	public static final int MeroiticCursive = 189;
	public static final int Kharoshthi = 190;
	public static final int OldSouthArabian = 191;
	public static final int Avestan = 193;
	public static final int InscriptionalParthian = 194;
	public static final int InscriptionalPahlavi = 195;
	public static final int OldTurkic = 197;
	public static final int RumiNumeralSymbols = 199;
	public static final int Brahmi = 201;
	public static final int Kaithi = 202;
	public static final int SoraSompeng = 203;
	public static final int Chakma = 204;
	public static final int Sharada = 206;
	public static final int Takri = 208;
	public static final int Cuneiform = 210;
	public static final int CuneiformNumbersandPunctuation = 211;
	public static final int EgyptianHieroglyphs = 213;
	public static final int BamumSupplement = 215;
	public static final int Miao = 217;
	public static final int KanaSupplement = 219;
	public static final int ByzantineMusicalSymbols = 221;
	public static final int MusicalSymbols = 222;
	public static final int AncientGreekMusicalNotation = 223;
	public static final int TaiXuanJingSymbols = 225;
	public static final int CountingRodNumerals = 226;
	public static final int MathematicalAlphanumericSymbols = 228;
	public static final int ArabicMathematicalAlphabeticSymbols = 230;
	public static final int MahjongTiles = 232;
	public static final int DominoTiles = 233;
	public static final int PlayingCards = 234;
	public static final int EnclosedAlphanumericSupplement = 235;
	public static final int EnclosedIdeographicSupplement = 236;
	public static final int MiscellaneousSymbolsAndPictographs = 237;
	public static final int Emoticons = 238;
	public static final int TransportAndMapSymbols = 240;
	public static final int AlchemicalSymbols = 241;
	public static final int CJKUnifiedIdeographsExtensionB = 243;
	public static final int CJKUnifiedIdeographsExtensionC = 245;
	public static final int CJKUnifiedIdeographsExtensionD = 246;
	public static final int CJKCompatibilityIdeographsSupplement = 248;
	public static final int Tags = 250;
	public static final int VariationSelectorsSupplement = 252;
	public static final int SupplementaryPrivateUseAreaA = 254;
	public static final int SupplementaryPrivateUseAreaB = 255;


	/**
	 * Returns the absolute offset just past the run that starts at the caret. offset must lie
	 * between lineOffset and lineOffset plus the line length, because the char at offset -
	 * lineOffset is read. Example: with lineOffset 10 and line "カーテン漢字", offset 10 gives 14. The
	 * prolonged sound mark is a KanaModifier after a katakana letter, テ and ン match, and 漢 belongs
	 * to another group.
	 */
	public static int getMovementOffsetForward(String lineText, int offset, int lineOffset) {
		int type;
		int block;
		int i;

		// The caret is at the end of the line, so the move jumps just past the line separator,
		// e.g. 2 chars further for "\r\n" or 1 for "\n".
		if (lineText.length() + lineOffset == offset) {
			return lineText.length() + lineOffset + LEN_EOL;
		}

		char c = lineText.charAt(offset - lineOffset);
		type = getType(c);
		block = getCodeGroup(c);

		// The caret is on a modifier, so look back past other modifiers to its base. If the base
		// is a kana letter, the run continues as kana. Otherwise it stays a run of KanaModifier with
		// the modifier's own type.
		if (block == KanaModifier) {
			// This loop only learns the base of the modifier; the caret does not move left,
			// because the result still comes from the forward scan below. If only modifiers
			// precede the caret up to the line start, no base is found and the run stays
			// KanaModifier.
			for (i = offset - lineOffset - 1; i >= 0; i--) {
				c = lineText.charAt(i);
				int block2 = getCodeGroup(c);
				if (block2 == KanaModifier) {
					// Skip preceding modifiers
					continue;
				} else {
					int type2 = getType(c);
					if (block2 == Hiragana || block2 == Katakana) {
						if (type2 == Character.OTHER_LETTER) {
							type = type2;
							block = block2;
							break;
						} else {
							break;
						}
					} else {
						break;
					}
				}
			}
		}

		// The scan starts one past the caret, so the char under the caret is always covered and
		// the result is at least offset + 1.
		for (i = offset - lineOffset + 1; i < lineText.length(); i++) {
			c = lineText.charAt(i);
			int block2 = getCodeGroup(c);
			int type2 = getType(c);
			// The break statements inside this switch leave only the switch, not the loop, so the
			// run really ends at the isGroup check below. That check still admits a KanaModifier
			// after any kana-block run, or after a KanaModifier run of the same type.
			switch (block2) {
			case KanaModifier:
				if (block == Hiragana || block == Katakana) {
					if (type == Character.OTHER_LETTER) {
						continue;
					} else {
						break;
					}
				} else {
					break;
				}
			default:
				// Outside the modifier case, a char continues the run only if both its category
				// and group match. So a digit after letters, or a space, ends the move.
				if (type != type2 || block != block2) {
					break;
				}
				continue;
			}

			if (!isGroup(type, block, c)) {
				break;
			}
		}

		// i is the index of the first char outside the run, or the line length when the run
		// reaches the end of the line.
		return i + lineOffset;
	}

	/**
	 * Returns the absolute offset where the run ending just before the caret begins, with the same
	 * offset rules as the forward move. Example: with lineOffset 0 and line "漢字カナ", offset 4 gives
	 * 2. ナ and カ are katakana letters, and 字 is in another group.
	 */
	public static int getMovementOffsetBackward(String lineText, int offset, int lineOffset) {
		// Current position
		int type;
		int block;
		int i;

		// At the very start of the text there is nowhere to go, so the caret stays at 0.
		if (offset == 0) {
			return 0;
		}

		// At a line start the caret steps back over the separator, e.g. from 10 to 8 when the
		// separator is "\r\n".
		if (offset == lineOffset) {
			return offset - LEN_EOL;
		}

		// The run is classified by the char left of the caret, and the loop below reads that same
		// char again as its first step.
		char c = lineText.charAt(offset - lineOffset - 1);
		type = getType(c);
		block = getCodeGroup(c);

		for (i = offset - lineOffset - 1; i >= 0; i--) {
			c = lineText.charAt(i);
			int block2 = getCodeGroup(c);
			// While the run is still KanaModifier, modifiers are skipped. The first non-modifier
			// either is a kana letter, which becomes the run's group so the scan continues through
			// that word, or ends the move just after itself, so the modifiers are moved over
			// alone.
			if (block == KanaModifier) {
				if (block2 == KanaModifier) {
					continue;
				} else {
					int type2 = getType(c);
					if (block2 == Hiragana || block2 == Katakana) {
						if (type2 == Character.OTHER_LETTER) {
							type = type2;
							block = block2;
							continue;
						} else {
							return i + lineOffset + 1;
						}
					} else {
						return i + lineOffset + 1;
					}
				}
			}

			// A modifier inside a non-modifier run belongs to the first non-modifier before it,
			// and that base decides whether the modifier joins. If the base fits, i is set to the
			// base and the loop's decrement resumes one char further left. If not, the move stops
			// after the modifier, leaving the modifier with its base.
			if (block2 == KanaModifier) {
				int j;
				for (j = i - 1; j >= 0; j--) {
					char c2 = lineText.charAt(j);
					if (getCodeGroup(c2) != KanaModifier) {
						if (isGroup(type, block, c2)) {
							i = j;
							break;
						} else {
							return i + lineOffset + 1;
						}
					}
				}
				// Only modifiers up to the line start
				if (j < 0) {
					return i + lineOffset + 1;
				}

			} else {
				if (!isGroup(type, block, c)) {
					break;
				}
			}
		}
		// If the loop runs past index 0, i is -1 and the result is lineOffset, the start of the
		// line.
		return i + lineOffset + 1;
	}

	/**
	 * True when c may join a run of this type and group: same type and group, or any modifier
	 * (KanaModifier) after kana, whatever its type.
	 */
	private static boolean isGroup(int type, int block, int c) {
		int type2 = getType(c);
		int block2 = getCodeGroup(c);

		// A KanaModifier run meets a modifier of the same category here, so consecutive modifiers
		// of one category stay together even without a kana base.
		if (type == type2 && block == block2) {
			return true;
		} else if (block == Hiragana || block == Katakana) {
			// KANA
			if (block2 == KanaModifier) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}


	/**
	 * Folds the cased letter categories into OTHER_LETTER so case does not split a run: for
	 * "Word", Character.getType gives UPPERCASE then LOWERCASE, but here it is one run. The listed
	 * iteration marks also count as letters, so they continue the run of the script around them.
	 * Digits, spaces and punctuation keep their own categories and so end a letter run.
	 */
	public static int getType(int c) {
		switch (c) {
		case 12293: // IDEOGRAPHIC ITERATION MARK
		case 12445: // HIRAGANA ITERATION MARK
		case 12446: // HIRAGANA VOICED ITERATION MARK
		case 12541: // KATAKANA ITERATION MARK
		case 12542: // KATAKANA VOICED ITERATION MARK
			return Character.OTHER_LETTER;
		}
		int typeCode = Character.getType(c);
		switch (typeCode) {
		case Character.UPPERCASE_LETTER:
		case Character.LOWERCASE_LETTER:
		case Character.TITLECASE_LETTER:
			// Treat cased letters as OTHER_LETTER
			return Character.OTHER_LETTER;
		}
		return typeCode;
	}

	/**
	 * Returns a blocks index, or KanaModifier. The special cases are checked before the block
	 * lookup, so they override it. For example, the prolonged sound mark lies in the Katakana
	 * block but is returned as KanaModifier, so it can follow hiragana too. The katakana middle
	 * dot is moved to CJKSymbolsandPunctuation, so it separates katakana words.
	 */
	public static int getCodeGroup(int c) {
		switch (c) {
		case 12293: // IDEOGRAPHIC ITERATION MARK
		case 12294: // IDEOGRAPHIC CLOSING MARK
			return CJKUnifiedIdeographs;
		case 12337: // VERTICAL KANA REPEAT MARK
		case 12338: // VERTICAL KANA REPEAT WITH VOICED SOUND MARK
		case 12339: // VERTICAL KANA REPEAT MARK UPPER HALF
		case 12340: // VERTICAL KANA REPEAT WITH VOICED SOUND MARK UPPER HALF
		case 12341: // VERTICAL KANA REPEAT MARK LOWER HALF
		case 12348: // MASU MARK
		case 12441: // COMBINING KATAKANA-HIRAGANA VOICED SOUND MARK
		case 12442: // COMBINING KATAKANA-HIRAGANA SEMI-VOICED SOUND MARK
		case 12443: // KATAKANA-HIRAGANA VOICED SOUND MARK
		case 12444: // KATAKANA-HIRAGANA SEMI-VOICED SOUND MARK
		case 12540: // KATAKANA-HIRAGANA PROLONGED SOUND MARK
			return KanaModifier; // Not Code group, therefore as a tail of KANA
		case 12448: // KATAKANA-HIRAGANA DOUBLE HYPHEN
		case 12539: // KATAKANA MIDDLE DOT
			return CJKSymbolsandPunctuation; // COMMON SYMBOL
		}

		// The merge below runs after the lookup, so ideographs from different CJK blocks, such as
		// Extension A and the main block, compare as one group and form a single run.
		int blockCode = getUnicodeBlock(c);

		// All CJK ideograph blocks join CJKUnifiedIdeographs; Katakana Phonetic Extensions joins Katakana.
		switch (blockCode) {
		case CJKRadicalsSupplement:
		case CJKUnifiedIdeographsExtensionA:
		case CJKUnifiedIdeographs:
		case CJKCompatibilityIdeographs:
		case CJKUnifiedIdeographsExtensionB:
		case CJKUnifiedIdeographsExtensionC:
		case CJKUnifiedIdeographsExtensionD:
		case CJKCompatibilityIdeographsSupplement:
			return CJKUnifiedIdeographs;
		case KatakanaPhoneticExtensions:
			return Katakana;
		}
		return blockCode;
	}

	/**
	 * Returns the index of the blocks entry with the largest start not above codePoint. This
	 * relies on blocks staying sorted ascending for the binary search.
	 */
	public static int getUnicodeBlock(int codePoint) {
		int index = Arrays.binarySearch(blocks, codePoint);
		// Example: for 0x3042, binarySearch returns -109, which encodes insertion point 108 (start
		// 0x30A0). The result is then 107, Hiragana, whose start 0x3040 is the entry before that
		// point.
		if (index < 0) {
			// Not a block start: the block is the one before the insertion point
			return -index - 2;
		}
		return index;
	}

}
