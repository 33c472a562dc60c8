package br.com.belvenix.velotrack.app.services;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import androidx.core.content.ContextCompat;

import br.com.belvenix.velotrack.app.Models.CompanyContacts;
import br.com.belvenix.velotrack.app.bean.Usuario;
import br.com.belvenix.velotrack.app.util.VelotrackSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds the company's seller contacts to the device's contacts, once each.
 */
public class ContactService {

	private static final String PREFERENCES = "ContactService";
	private static final String KEY_ADDED = "added";

	/**
	 * Does nothing without WRITE_CONTACTS. The contacts already added (by phone, or by name
	 * when there is no phone) are kept in the preferences, so a second call adds nothing.
	 */
	public static void addContactsOnDeviceIfNeeded(Context context) {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (ContactService.class) {
					try {
						addContacts(appContext);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private static void addContacts(Context context) throws Exception {
		Usuario usuario = VelotrackSession.getInstance(context).carregar();
		List<CompanyContacts> contacts = WebServiceVelotrack.getInstance(context)
				.getCompanyContacts(usuario.getId(), usuario.getDescUidRetorno());
		if (contacts == null) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		Set<String> added = new HashSet<String>(preferences.getStringSet(KEY_ADDED, new HashSet<String>()));
		for (CompanyContacts contact : contacts) {
			String key = contact.phone != null ? contact.phone : contact.name;
			if (added.contains(key)) {
				continue;
			}
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null)
					.build());
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, contact.name)
					.build());
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, contact.phone)
					.withValue(Phone.TYPE, Phone.TYPE_WORK)
					.build());
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			added.add(key);
			preferences.edit().putStringSet(KEY_ADDED, added).apply();
		}
	}
}
