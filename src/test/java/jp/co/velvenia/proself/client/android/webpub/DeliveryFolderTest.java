/*
 * Delivery-folder tests drive the publication settings screen from a row's drawer, then read back
 * over PROPFIND what the server stores for the folder. Creation sets a count limit of 5 and the
 * display option, publishes, and checks the answer dialog's address, the stored properties, and
 * that the row is marked as a delivery folder and offers only the cancel entry. Cancelling starts
 * from a folder published directly on the server and expects both confirmations and the removal of
 * the public properties.
 */
package jp.co.velvenia.proself.client.android.webpub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.DeliveryFolderActivity;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;

/** Make a folder a delivery folder (others upload into it through its address), and cancel it. */
public class DeliveryFolderTest extends PublicationTestSupport {

    @Test
    public void createShowsTheAddressAndMarksTheFolder() throws Exception {
        Files.createDirectories(data.resolve("inbox"));
        openServer("inbox");
        menu("inbox", DrawerMenuType.DELIVERY);
        // started gives the DeliveryFolderActivity that the DELIVERY entry asked the app to start.
        DeliveryFolderActivity screen = started(activity, DeliveryFolderActivity.class).get();
        waitForSettings(screen);
        tick(screen, R.id.count_limit_check_preference, true);
        // The limit typed after ticking its box is stored as deleteafterdownload.
        type(screen, R.id.count_limit_preference, "5");
        tick(screen, R.id.display_check_preference, true);

        Dialog answer = publish(screen);

        Map<String, String> kept = properties("/inbox");
        // The shown address must end in the publicaddress the server stored, on its port; the
        // dialog's texts serve as the failure message.
        assertTrue(texts(answer), texts(answer).contains("Delivery folder was set up. Public address: http://127.0.0.1:"
                + server.port() + "/public/" + kept.get("publicaddress")));
        assertEquals("upload", kept.get("publicmode"));
        assertEquals("5", kept.get("deleteafterdownload"));
        assertEquals("1", kept.get("publicfilenotvisible"));
        answer.findViewById(R.id.OK_button).performClick();
        assertTrue(screen.isFinishing());
        // reload rereads the list, so the row object reflects the new server state.
        assertTrue(reload("inbox").isDelivery());
        assertFalse(reload("inbox").isWebpub());
        List<DrawerMenuType> offered = openMenu("inbox");
        assertTrue(offered.contains(DrawerMenuType.CANCEL_DELIVERY));
        assertFalse(offered.contains(DrawerMenuType.DELIVERY) || offered.contains(DrawerMenuType.WEBPUB));
    }

    @Test
    public void cancelRemovesTheDeliveryFolder() throws Exception {
        Files.createDirectories(data.resolve("inbox"));
        // publicmode upload makes the folder a delivery folder before the app lists it.
        publishOnServer("/inbox", "upload");
        openServer("inbox");
        assertTrue(resource("inbox").isDelivery());
        menu("inbox", DrawerMenuType.CANCEL_DELIVERY);
        answer("Cancel the Delivery folder?");
        answer("The Delivery folder was canceled.");
        // resource may be null while the list is rebuilt, hence the null check.
        waitUntil("the mark to go", () -> resource("inbox") != null && !resource("inbox").isDelivery());
        assertNull(properties("/inbox").get("publicaddress"));
        assertNull(properties("/inbox").get("publicmode"));
    }
}
