package jp.co.dalvozo.library;

/**
 * Resource ids of type 0x0d in package 0x7f. The four values are consecutive, 0x7f0d0006 to
 * 0x7f0d0009.
 */
public final class MiscIds
{
	public static final int miscIdLowerA = 0x7f0d0006;
	public static final int miscIdLowerB = 0x7f0d0007;
	public static final int miscIdLowerC = 0x7f0d0008;
	public static final int miscIdLowerD = 0x7f0d0009;
}
