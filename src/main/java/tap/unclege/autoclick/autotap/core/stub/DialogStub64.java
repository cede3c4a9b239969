/*
 * The 64-bit package's set of dialog slot classes, P00 to P29, with all behaviour inherited from
 * DialogStub and through it from ActivityStub. Each Pnn extends DialogStub64, so an instanceof
 * test on DialogStub64 tells these apart from the 32-bit dialog stubs, while both remain
 * DialogStub and ActivityStub instances.
 */
package tap.unclege.autoclick.autotap.core.stub;

/**
 * The dialog stubs of the slots in the 64-bit companion package.
 */
public class DialogStub64 extends DialogStub {

    /**
     * Empty, like the rest below; onCreate comes from ActivityStub.
     */
    public static class P00 extends DialogStub64 {
    }

    public static class P01 extends DialogStub64 {
    }

    public static class P02 extends DialogStub64 {
    }

    public static class P03 extends DialogStub64 {
    }

    public static class P04 extends DialogStub64 {
    }

    public static class P05 extends DialogStub64 {
    }

    public static class P06 extends DialogStub64 {
    }

    public static class P07 extends DialogStub64 {
    }

    public static class P08 extends DialogStub64 {
    }

    public static class P09 extends DialogStub64 {
    }

    public static class P10 extends DialogStub64 {
    }

    public static class P11 extends DialogStub64 {
    }

    public static class P12 extends DialogStub64 {
    }

    public static class P13 extends DialogStub64 {
    }

    public static class P14 extends DialogStub64 {
    }

    public static class P15 extends DialogStub64 {
    }

    public static class P16 extends DialogStub64 {
    }

    public static class P17 extends DialogStub64 {
    }

    public static class P18 extends DialogStub64 {
    }

    public static class P19 extends DialogStub64 {
    }

    public static class P20 extends DialogStub64 {
    }

    public static class P21 extends DialogStub64 {
    }

    public static class P22 extends DialogStub64 {
    }

    public static class P23 extends DialogStub64 {
    }

    public static class P24 extends DialogStub64 {
    }

    public static class P25 extends DialogStub64 {
    }

    public static class P26 extends DialogStub64 {
    }

    public static class P27 extends DialogStub64 {
    }

    public static class P28 extends DialogStub64 {
    }

    public static class P29 extends DialogStub64 {
    }
}
