// Stands in for the R class of the Appboy UI library (com.appboy.ui), not served. The app reads only id.title through it,
// which in an app's merged resources is the one id "title" that the dialogs' layouts also use.
package com.appboy.ui;

public final class R {
    public static final class id {
        public static final int title = androidx.appcompat.R.id.title;
    }
}
