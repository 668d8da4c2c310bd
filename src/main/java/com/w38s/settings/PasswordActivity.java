package com.w38s.settings;

import com.w38s.BaseActivity;

/**
 * The change-password screen; the settings screen starts it.
 */
public class PasswordActivity extends BaseActivity
{
}
