package jp.co.dalvozo.library;

/**
 * Resource ids for views, in the Android 0xPPTTEEEE layout: package 0x7f and type 0x09 for every
 * entry, so only the low 16 bits tell them apart. The values must match the ids generated for the
 * app's resources; a hand-edited or duplicated value makes lookups find the wrong view or none.
 */
public final class ViewIds
{
	/**
	 * Entries come in groups of a base name plus 0, 1 and 2 suffixes. Within each suffix column
	 * the ids rise with the letter, but they are not contiguous, so an id can't be computed from a
	 * neighbour by adding an offset.
	 */
	public static final int viewIdLowerA = 0x7f0900b3;
	public static final int viewIdLowerA0 = 0x7f090140;
	public static final int viewIdLowerA1 = 0x7f090185;
	public static final int viewIdLowerA2 = 0x7f0901bf;
	public static final int viewIdLowerB = 0x7f090104;
	public static final int viewIdLowerB0 = 0x7f090141;
	public static final int viewIdLowerB1 = 0x7f090186;
	public static final int viewIdLowerB2 = 0x7f0901c2;
	public static final int viewIdLowerC = 0x7f090105;
	public static final int viewIdLowerC0 = 0x7f090142;
	public static final int viewIdLowerC1 = 0x7f090187;
	public static final int viewIdLowerC2 = 0x7f0901c3;
	public static final int viewIdLowerD = 0x7f090106;
	public static final int viewIdLowerD0 = 0x7f090143;
	public static final int viewIdLowerD1 = 0x7f090188;
	public static final int viewIdLowerD2 = 0x7f0901c4;
	public static final int viewIdLowerE = 0x7f090107;
	public static final int viewIdLowerE0 = 0x7f090144;
	public static final int viewIdLowerE1 = 0x7f090189;
	public static final int viewIdLowerE2 = 0x7f0901c5;
	public static final int viewIdLowerF = 0x7f09010a;
	public static final int viewIdLowerF0 = 0x7f090145;
	public static final int viewIdLowerF1 = 0x7f09018a;
	public static final int viewIdLowerF2 = 0x7f0901c6;
	public static final int viewIdLowerG = 0x7f09010b;
	public static final int viewIdLowerG0 = 0x7f090146;
	public static final int viewIdLowerG1 = 0x7f09018b;
	public static final int viewIdLowerG2 = 0x7f0901c7;
	public static final int viewIdLowerH = 0x7f09010c;
	public static final int viewIdLowerH0 = 0x7f090148;
	public static final int viewIdLowerH1 = 0x7f09018c;
	public static final int viewIdLowerH2 = 0x7f0901c8;
	public static final int viewIdLowerI = 0x7f09010d;
	public static final int viewIdLowerI0 = 0x7f09014c;
	public static final int viewIdLowerI1 = 0x7f09018d;
	public static final int viewIdLowerI2 = 0x7f0901c9;
	public static final int viewIdLowerJ = 0x7f09010e;
	public static final int viewIdLowerJ0 = 0x7f09014e;
	public static final int viewIdLowerJ1 = 0x7f09018e;
	public static final int viewIdLowerJ2 = 0x7f0901cb;
	public static final int viewIdLowerK = 0x7f09010f;
	public static final int viewIdLowerK0 = 0x7f09014f;
	public static final int viewIdLowerK1 = 0x7f09018f;
	public static final int viewIdLowerK2 = 0x7f0901cc;
	public static final int viewIdLowerL = 0x7f090110;
	public static final int viewIdLowerL0 = 0x7f090150;
	public static final int viewIdLowerL1 = 0x7f090191;
	public static final int viewIdLowerL2 = 0x7f0901ce;
	public static final int viewIdLowerM = 0x7f090111;
	public static final int viewIdLowerM0 = 0x7f090151;
	public static final int viewIdLowerM1 = 0x7f090192;
	public static final int viewIdLowerM2 = 0x7f0901d0;
	public static final int viewIdLowerN = 0x7f090112;
	public static final int viewIdLowerN0 = 0x7f090152;
	public static final int viewIdLowerN1 = 0x7f090193;
	public static final int viewIdLowerN2 = 0x7f0901d1;
	public static final int viewIdLowerO = 0x7f090113;
	public static final int viewIdLowerO0 = 0x7f090153;
	public static final int viewIdLowerO1 = 0x7f090194;
	public static final int viewIdLowerO2 = 0x7f0901d2;
	public static final int viewIdLowerP = 0x7f090114;
	public static final int viewIdLowerP0 = 0x7f090154;
	public static final int viewIdLowerP1 = 0x7f090195;
	public static final int viewIdLowerP2 = 0x7f0901d4;
	public static final int viewIdLowerQ = 0x7f090115;
	public static final int viewIdLowerQ0 = 0x7f090155;
	public static final int viewIdLowerQ1 = 0x7f090196;
	public static final int viewIdLowerQ2 = 0x7f0901d5;
	public static final int viewIdLowerR = 0x7f090116;
	public static final int viewIdLowerR0 = 0x7f090158;
	public static final int viewIdLowerR1 = 0x7f090198;
	public static final int viewIdLowerR2 = 0x7f0901d6;
	public static final int viewIdLowerS = 0x7f090117;
	public static final int viewIdLowerS0 = 0x7f09015a;
	public static final int viewIdLowerS1 = 0x7f090199;
	public static final int viewIdLowerS2 = 0x7f0901d8;
	public static final int viewIdLowerT = 0x7f090118;
	public static final int viewIdLowerT0 = 0x7f09015b;
	public static final int viewIdLowerT1 = 0x7f09019a;
	public static final int viewIdLowerT2 = 0x7f0901d9;
	public static final int viewIdLowerU = 0x7f09011b;
	public static final int viewIdLowerU0 = 0x7f09015d;
	public static final int viewIdLowerU1 = 0x7f09019b;
	public static final int viewIdLowerU2 = 0x7f0901da;
	public static final int viewIdLowerV = 0x7f09011c;
	public static final int viewIdLowerV0 = 0x7f09015e;
	public static final int viewIdLowerV1 = 0x7f09019c;
	public static final int viewIdLowerV2 = 0x7f0901db;
	public static final int viewIdLowerW = 0x7f09011d;
	public static final int viewIdLowerW0 = 0x7f09015f;
	public static final int viewIdLowerW1 = 0x7f09019d;
	public static final int viewIdLowerW2 = 0x7f0901dd;
	public static final int viewIdLowerX = 0x7f09011e;
	public static final int viewIdLowerX0 = 0x7f090160;
	public static final int viewIdLowerX1 = 0x7f09019e;
	public static final int viewIdLowerX2 = 0x7f0901de;
	public static final int viewIdLowerY = 0x7f09011f;
	public static final int viewIdLowerY0 = 0x7f090161;
	public static final int viewIdLowerY1 = 0x7f09019f;
	public static final int viewIdLowerY2 = 0x7f0901df;
	public static final int viewIdLowerZ = 0x7f090120;
	public static final int viewIdLowerZ0 = 0x7f090162;
	public static final int viewIdLowerZ1 = 0x7f0901a2;
	public static final int viewIdLowerZ2 = 0x7f0901e0;
	/**
	 * The upper-case groups continue above the lower-case ones in every column. For example,
	 * viewIdLowerZ is 0x7f090120 and viewIdA is 0x7f090121.
	 */
	public static final int viewIdA = 0x7f090121;
	public static final int viewIdA0 = 0x7f090163;
	public static final int viewIdA1 = 0x7f0901a3;
	public static final int viewIdA2 = 0x7f0901e1;
	public static final int viewIdB = 0x7f090122;
	public static final int viewIdB0 = 0x7f090165;
	public static final int viewIdB1 = 0x7f0901a4;
	public static final int viewIdB2 = 0x7f0901e2;
	public static final int viewIdC = 0x7f090123;
	public static final int viewIdC0 = 0x7f090167;
	public static final int viewIdC1 = 0x7f0901a5;
	public static final int viewIdC2 = 0x7f0901e3;
	public static final int viewIdD = 0x7f090124;
	public static final int viewIdD0 = 0x7f090168;
	public static final int viewIdD1 = 0x7f0901a6;
	public static final int viewIdD2 = 0x7f0901e5;
	public static final int viewIdE = 0x7f090125;
	public static final int viewIdE0 = 0x7f09016a;
	public static final int viewIdE1 = 0x7f0901a7;
	public static final int viewIdE2 = 0x7f0901e6;
	public static final int viewIdF = 0x7f090126;
	public static final int viewIdF0 = 0x7f09016b;
	public static final int viewIdF1 = 0x7f0901a8;
	public static final int viewIdF2 = 0x7f0901e7;
	public static final int viewIdG = 0x7f090127;
	public static final int viewIdG0 = 0x7f09016c;
	public static final int viewIdG1 = 0x7f0901a9;
	public static final int viewIdG2 = 0x7f0901e8;
	/**
	 * From H onward the upper-case groups have no 2 variant, so only the 0 and 1 columns exist for
	 * those letters.
	 */
	public static final int viewIdH = 0x7f090128;
	public static final int viewIdH0 = 0x7f09016d;
	public static final int viewIdH1 = 0x7f0901aa;
	public static final int viewIdI = 0x7f090129;
	public static final int viewIdI0 = 0x7f09016e;
	public static final int viewIdI1 = 0x7f0901ab;
	public static final int viewIdJ = 0x7f09012a;
	public static final int viewIdJ0 = 0x7f09016f;
	public static final int viewIdJ1 = 0x7f0901ac;
	public static final int viewIdK = 0x7f09012b;
	public static final int viewIdK0 = 0x7f090170;
	public static final int viewIdK1 = 0x7f0901ad;
	public static final int viewIdL = 0x7f09012c;
	public static final int viewIdL0 = 0x7f090171;
	public static final int viewIdL1 = 0x7f0901ae;
	public static final int viewIdM = 0x7f09012f;
	public static final int viewIdM0 = 0x7f090173;
	public static final int viewIdM1 = 0x7f0901af;
	public static final int viewIdN = 0x7f090130;
	public static final int viewIdN0 = 0x7f090174;
	public static final int viewIdN1 = 0x7f0901b0;
	public static final int viewIdO = 0x7f090131;
	public static final int viewIdO0 = 0x7f090178;
	public static final int viewIdO1 = 0x7f0901b1;
	public static final int viewIdP = 0x7f090132;
	public static final int viewIdP0 = 0x7f090179;
	public static final int viewIdP1 = 0x7f0901b2;
	public static final int viewIdQ = 0x7f090133;
	public static final int viewIdQ0 = 0x7f09017a;
	public static final int viewIdQ1 = 0x7f0901b5;
	public static final int viewIdR = 0x7f090134;
	public static final int viewIdR0 = 0x7f09017b;
	public static final int viewIdR1 = 0x7f0901b6;
	public static final int viewIdS = 0x7f090135;
	public static final int viewIdS0 = 0x7f09017c;
	public static final int viewIdS1 = 0x7f0901b7;
	public static final int viewIdT = 0x7f090136;
	public static final int viewIdT0 = 0x7f09017d;
	public static final int viewIdT1 = 0x7f0901b8;
	public static final int viewIdU = 0x7f090137;
	public static final int viewIdU0 = 0x7f09017e;
	public static final int viewIdU1 = 0x7f0901b9;
	public static final int viewIdV = 0x7f090138;
	public static final int viewIdV0 = 0x7f09017f;
	public static final int viewIdV1 = 0x7f0901ba;
	public static final int viewIdW = 0x7f09013a;
	public static final int viewIdW0 = 0x7f090180;
	public static final int viewIdW1 = 0x7f0901bb;
	public static final int viewIdX = 0x7f09013b;
	public static final int viewIdX0 = 0x7f090181;
	public static final int viewIdX1 = 0x7f0901bc;
	public static final int viewIdY = 0x7f09013c;
	public static final int viewIdY0 = 0x7f090182;
	public static final int viewIdY1 = 0x7f0901bd;
	public static final int viewIdZ = 0x7f09013d;
	public static final int viewIdZ0 = 0x7f090184;
	public static final int viewIdZ1 = 0x7f0901be;
}
