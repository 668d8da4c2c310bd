package com.w38s.settings;

import com.w38s.BaseActivity;

/**
 * The change-password screen, which is not in the first commit; the settings screen starts it.
 */
public class PasswordActivity extends BaseActivity
{
}
