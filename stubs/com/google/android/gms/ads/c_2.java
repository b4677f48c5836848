// Stand-in for the ad SDK's ad request and its builder; no ad server reads it.
package com.google.android.gms.ads;

import android.os.Bundle;

public class c_2 {

    public static class a {

        public a a(Class<?> adapter, Bundle extras) {
            return this;
        }

        public a b(String testDevice) {
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }
}
