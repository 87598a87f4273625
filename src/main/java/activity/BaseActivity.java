package activity;

import android.app.Activity;

/**
 * Stand-in for the activity base of the UI host the app was written for, which is not part of
 * this project: a plain Activity.
 */
public abstract class BaseActivity extends Activity {
}
