package com.w38s;

/**
 * The sign-in screen, which the first commit only starts (it is not part of it).
 */
public class LoginActivity extends BaseActivity
{
}
