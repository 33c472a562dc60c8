package br.com.belvenix.velotrack.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.provider.ContactsContract;

import org.junit.Test;

import java.util.List;

import br.com.belvenix.velotrack.app.AppTestCase;

/** The sellers' contacts reach the device's contacts once. */
public class ContactServiceTest extends AppTestCase {

    @Test
    public void addsSellerContactOnce() throws Exception {
        login();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        ContactService.addContactsOnDeviceIfNeeded(app);
        // Without a contacts provider, the resolver keeps the last batch sent to it.
        waitFor(() -> !operations().isEmpty());
        List<ContentProviderOperation> first = operations();
        // One contact is three operations: the raw contact, then its name row, then its phone row.
        assertEquals(3, first.size());
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, first.get(0).getUri());
        assertTrue(first.get(1).toString().contains("Central de Vendas - Paulo Mendes"));
        assertTrue(first.get(2).toString().contains("+55 11 98765-4321"));

        ContactService.addContactsOnDeviceIfNeeded(app);
        // Two GETs show that the second call still asks the server for the sellers.
        waitFor(() -> server.requests("GET", "/mobile/101/seller-phones").size() == 2);
        // The request is made while the service holds this lock, so this waits for it to end.
        synchronized (ContactService.class) {
            // It is the same list object: the second run sent no new batch, since the resolver
            // keeps only the last one.
            assertSame(first, operations());
        }
    }

    private List<ContentProviderOperation> operations() {
        return shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
    }
}
