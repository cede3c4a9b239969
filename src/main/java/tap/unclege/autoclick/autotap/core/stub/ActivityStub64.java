/*
 * Gives the 64-bit package its own thirty slot classes, P00 to P29, with every bit of behaviour
 * inherited unchanged from ActivityStub. Each Pnn extends ActivityStub64 rather than
 * ActivityStub.Pnn, so an instanceof test on ActivityStub64 tells a 64-bit slot from a 32-bit one,
 * while both still are ActivityStub instances.
 */
package tap.unclege.autoclick.autotap.core.stub;

/**
 * The stubs of the slots in the 64-bit companion package, for plugins that run only in 64 bits.
 */
public class ActivityStub64 extends ActivityStub {

    /**
     * Like the rest below, this subclass adds no code; onCreate comes from ActivityStub.
     */
    public static class P00 extends ActivityStub64 {
    }

    public static class P01 extends ActivityStub64 {
    }

    public static class P02 extends ActivityStub64 {
    }

    public static class P03 extends ActivityStub64 {
    }

    public static class P04 extends ActivityStub64 {
    }

    public static class P05 extends ActivityStub64 {
    }

    public static class P06 extends ActivityStub64 {
    }

    public static class P07 extends ActivityStub64 {
    }

    public static class P08 extends ActivityStub64 {
    }

    public static class P09 extends ActivityStub64 {
    }

    public static class P10 extends ActivityStub64 {
    }

    public static class P11 extends ActivityStub64 {
    }

    public static class P12 extends ActivityStub64 {
    }

    public static class P13 extends ActivityStub64 {
    }

    public static class P14 extends ActivityStub64 {
    }

    public static class P15 extends ActivityStub64 {
    }

    public static class P16 extends ActivityStub64 {
    }

    public static class P17 extends ActivityStub64 {
    }

    public static class P18 extends ActivityStub64 {
    }

    public static class P19 extends ActivityStub64 {
    }

    public static class P20 extends ActivityStub64 {
    }

    public static class P21 extends ActivityStub64 {
    }

    public static class P22 extends ActivityStub64 {
    }

    public static class P23 extends ActivityStub64 {
    }

    public static class P24 extends ActivityStub64 {
    }

    public static class P25 extends ActivityStub64 {
    }

    public static class P26 extends ActivityStub64 {
    }

    public static class P27 extends ActivityStub64 {
    }

    public static class P28 extends ActivityStub64 {
    }

    public static class P29 extends ActivityStub64 {
    }
}
