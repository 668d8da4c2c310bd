package com.w38s;

/**
 * The home screen; other screens start it.
 */
public class HomeActivity extends BaseActivity
{
}
