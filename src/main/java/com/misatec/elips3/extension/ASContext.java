/*
 * Keeps a long field, zero from the public constructor or given to the private one; exception
 * catching, the last exception and user and platform data go through native methods.
 */
package com.misatec.elips3.extension;

public class ASContext {
        private long context;

        private ASContext(long context) {
                this.context = context;
        }
        public ASContext() {
                this.context = 0;
        }
        public native int ASCtxtEnableExceptionCatch(boolean enable);
        public native ASValue ASCtxtGetLastException();
        public native int ASCtxtSetUserData(long userData);
        public native long ASCtxtGetPlatformSpecificData();
        public native long ASCtxtGetUserData();

}
