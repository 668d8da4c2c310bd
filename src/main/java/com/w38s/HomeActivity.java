package com.w38s;

/**
 * The home screen, which is not in the first commit; other screens start it.
 */
public class HomeActivity extends BaseActivity
{
}
