package com.w38s;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;

import app.data.SessionStore;

/**
 * The base of every screen: the screen's context and the app's session and settings store.
 */
public class BaseActivity extends AppCompatActivity
{
    protected Context context;
    protected SessionStore appHelper;

    /** Hands on the number, name and number type of a contact the user picked. */
    public interface ContactListener
    {
        void onContactPicked(String number, String name, String numberType);
    }

    private ContactListener contactListener;
    private final ActivityResultLauncher<Intent> contactPicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onContactResult);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        context = this;
        appHelper = SessionStore.getInstance(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Opens the phone book to pick a number for the field; the listener gets the picked contact.
     * Picking nothing calls nothing.
     */
    public void pickContact(TextInputEditText editText, ContactListener listener)
    {
        contactListener = listener;
        contactPicker.launch(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
    }

    private void onContactResult(ActivityResult result)
    {
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (result.getResultCode() != Activity.RESULT_OK || uri == null || contactListener == null) {
            return;
        }
        String[] columns = {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL
        };
        try (Cursor cursor = getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                CharSequence type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
                        cursor.getInt(2), cursor.getString(3));
                contactListener.onContactPicked(cursor.getString(0), cursor.getString(1), String.valueOf(type));
            }
        }
    }

    /**
     * Writes a phone number into the field the way the app sends numbers: digits only, with the
     * country code +62 written as a leading 0, the cursor at its end.
     */
    public void fillNumber(TextInputEditText editText, String number)
    {
        String digits = number.replaceAll("[^0-9+]", "");
        if (digits.startsWith("+62")) {
            digits = "0" + digits.substring(3);
        }
        digits = digits.replace("+", "");
        editText.setText(digits);
        editText.setSelection(digits.length());
    }

    /** Sends a click on a bottom navigation item to menuClickListener. */
    public void setupMenuItem(MenuItem item)
    {
        item.setOnMenuItemClickListener(this::onMenuItemClick);
    }

    private boolean onMenuItemClick(MenuItem item)
    {
        menuClickListener(item);
        return true;
    }

    /** What a click on a bottom navigation item does; screens with that menu say where it leads. */
    public void menuClickListener(MenuItem menuItem)
    {
    }
}
