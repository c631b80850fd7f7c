/*
 * Privacy policy screen: it reuses its parent screen and only sets the parent's layoutId and url
 * fields in its constructor.
 */
package cn.norvofen.at.activities;

import cn.norvofen.at.R;

/**
*隐私政策
*页面是webview，与常见问题相同
*/
public class PrivacyPolicyActivity extends CommonQuestionsActivity {

    public PrivacyPolicyActivity() {
        layoutId = R.layout.activity_privacy_policy;
        url = "https://www.helpdesk.example/privacy-m.html";
    }
}
