/*
 * Holds seven int resource constants in a nested class; because they are assigned in a static
 * initializer rather than at declaration, they are not compile-time constants, so callers read
 * them at run time.
 */
package com.google.android.gms.ads.b;

public final class AdResourceIds {

    public static final class Ids {

        public static final int resourceId1;
        public static final int resourceId2;
        public static final int resourceId3;
        public static final int resourceId4;
        public static final int resourceId5;
        public static final int resourceId6;
        public static final int resourceId7;

        static {
            resourceId1 = 2131558513;
            resourceId2 = 2131558519;
            resourceId3 = 2131558520;
            resourceId4 = 2131558521;
            resourceId5 = 2131558522;
            resourceId6 = 2131558523;
            resourceId7 = 2131558524;
        }
    }
}
