/*
 * Common base class for the app's activities; it adds nothing to AppCompatActivity.
 */
package cn.norvofen.at.activities;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
