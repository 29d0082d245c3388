// Stand-in for the maker's job-model validation library (com.zaldetra.controlm.studio): the
// process-wide choice of whether validated values are Unicode (UTF-8) or single-byte text.
package com.zaldetra.controlm.studio.applicationServices.validation;

public final class ValidationEngine {
    private static volatile boolean unicode;

    private ValidationEngine() {
    }

    public static boolean isUnicode() {
        return unicode;
    }

    public static void setUnicode(boolean unicode) {
        ValidationEngine.unicode = unicode;
    }
}
