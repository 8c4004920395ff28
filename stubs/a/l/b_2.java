// Stand-in for the Application base class that AllCallApp extends (a multidex Application in the
// original build). Nothing to load here: the plain platform Application serves.
package a.l;

import android.app.Application;

public class b_2 extends Application {
}
