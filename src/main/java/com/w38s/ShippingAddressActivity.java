package com.w38s;

/**
 * The saved shipping addresses (with "add", a new one); the order sheet opens it.
 */
public class ShippingAddressActivity extends BaseActivity
{
}
