package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for appcompat-v7's AppCompatActivity, which no registry here serves.
 * LoadPage only needs an activity: the support-v4 FragmentActivity is enough.
 */
public class AppCompatActivity extends FragmentActivity {
}
