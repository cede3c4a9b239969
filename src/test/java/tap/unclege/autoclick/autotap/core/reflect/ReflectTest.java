/*
 * Checks that Reflect and ReflectMethods reach private members declared in a superclass. Sub
 * declares nothing, so every lookup has to climb to Base. The field tests show that a missing
 * field is an IllegalAccessException. The method tests show how the argument types choose between
 * two private overloads.
 */
package tap.unclege.autoclick.autotap.core.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ReflectTest {
    static class Base {
        private Object secret = "base";

        private String echo(int n) {
            return "int " + n;
        }

        /**
         * Overloads on int and on String let the tests see which one a given argument selects.
         */
        private String echo(String s) {
            return "string " + s;
        }
    }

    static class Sub extends Base {
    }

    /**
     * Private fields of superclasses are found; a missing one is the IllegalAccessException that
     * callers catch.
     */
    @Test
    public void fieldsOfSuperclassesAndMissingField() throws Exception {
        Sub sub = new Sub();
        assertEquals("base", Reflect.readField(sub, "secret"));
        // Writing null succeeds, and a later read returns that null.
        Reflect.writeField(sub, "secret", null);
        assertEquals(null, Reflect.readField(sub, "secret"));
        try {
            Reflect.readField(sub, "noSuchField");
            fail();
        } catch (IllegalAccessException expected) {
        }
    }

    /**
     * A boxed argument picks the primitive overload, a String the String one, also for private
     * methods of a superclass.
     */
    @Test
    public void invokePicksTheOverloadTheArgumentsFit() throws Exception {
        assertEquals("int 3", ReflectMethods.invoke(new Sub(), "echo", 3));
        assertEquals("string 3", ReflectMethods.invoke(new Sub(), "echo", "3"));
        // invokeWithTypes takes the parameter types given to it rather than deriving them from the
        // arguments.
        assertEquals("int 4", ReflectMethods.invokeWithTypes(new Sub(), "echo", new Object[]{4}, new Class[]{int.class}));
        try {
            // A Long fits neither overload because it is not narrowed to int, so the lookup ends
            // in NoSuchMethodException.
            ReflectMethods.invoke(new Sub(), "echo", 3L);
            fail();
        } catch (NoSuchMethodException expected) {
        }
    }
}
