/*
 * A second set of slot activity classes, P00 to P29, that adds no code to ActivityStub: each one
 * finishes and may restart its target exactly as ActivityStub.onCreate does. Being a separate
 * class lets it be declared apart from the plain stubs, while all its behaviour stays in the
 * parent.
 */
package tap.unclege.autoclick.autotap.core.stub;

/**
 * The stub of a slot for plugin activities with a floating or translucent window; it is declared
 * with a dialog theme.
 */
public class DialogStub extends ActivityStub {

    /**
     * Empty, like the rest below. A slot's dialog stub and its plain stub share a slot number, but
     * they are different classes.
     */
    public static class P00 extends DialogStub {
    }

    public static class P01 extends DialogStub {
    }

    public static class P02 extends DialogStub {
    }

    public static class P03 extends DialogStub {
    }

    public static class P04 extends DialogStub {
    }

    public static class P05 extends DialogStub {
    }

    public static class P06 extends DialogStub {
    }

    public static class P07 extends DialogStub {
    }

    public static class P08 extends DialogStub {
    }

    public static class P09 extends DialogStub {
    }

    public static class P10 extends DialogStub {
    }

    public static class P11 extends DialogStub {
    }

    public static class P12 extends DialogStub {
    }

    public static class P13 extends DialogStub {
    }

    public static class P14 extends DialogStub {
    }

    public static class P15 extends DialogStub {
    }

    public static class P16 extends DialogStub {
    }

    public static class P17 extends DialogStub {
    }

    public static class P18 extends DialogStub {
    }

    public static class P19 extends DialogStub {
    }

    public static class P20 extends DialogStub {
    }

    public static class P21 extends DialogStub {
    }

    public static class P22 extends DialogStub {
    }

    public static class P23 extends DialogStub {
    }

    public static class P24 extends DialogStub {
    }

    public static class P25 extends DialogStub {
    }

    public static class P26 extends DialogStub {
    }

    public static class P27 extends DialogStub {
    }

    public static class P28 extends DialogStub {
    }

    public static class P29 extends DialogStub {
    }
}
