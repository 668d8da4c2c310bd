package com.w38s;

/**
 * The sign-in screen. Only a navigation target here: its screen is not part of the sources.
 */
public class LoginActivity extends BaseActivity
{
}
