// Stand-in for the support library's AppCompatActivity: hands on to android.app.Activity.
package android.support.v7.app;

public class AppCompatActivity extends android.app.Activity {
}
