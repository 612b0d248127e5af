/*
 * Robolectric tests of the Field Trip story's location, photo and scan nodes, run against the
 * gateway stub. Each test stores field progress at a chosen node before launch, so the story opens
 * there. The tests then feed the app what its hardware would: location fixes through the shadow
 * LocationManager, camera results by writing an image to the output path the capture intent named,
 * and NFC tags through onNewIntent. Native graphics mode gives real bitmap pixels, which the QR
 * images built with ZXing need.
 */
package xyz.norrerix.storytellerv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FieldTest extends AppHarness {
    private void openAt(String node) throws Exception {
        store.selectCustomServer(gatewayUrl());
        // Progress saved under field sets the node the story resumes at; launch then sets the
        // server again and builds the activity.
        store.save("field", new JSONObject().put("node", node));
        launch();
        tap("Field Trip");
    }

    /** Gives the app a location fix, after the second that its updates ask for. */
    private void moveTo(double latitude, double longitude) {
        // Advancing the main looper clock by two seconds gets past the one-second spacing of
        // location updates, so the next fix is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(3);
        // The fix time and elapsed-realtime are both set to now, so the fix carries current
        // timestamps.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    /** Answers the camera request by writing the picture where the app asked for it. */
    private void takePicture(Bitmap picture, int result) throws Exception {
        // The most recent activity started for a result must be the camera capture.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        String path = capture.<android.net.Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment();
        // The name scan.jpg goes into photos/ and any other name into photos/field/; a segment
        // a.jpg, for example, gives filesDir/photos/field/a.jpg. PNG bytes are written whatever
        // the extension.
        File file = new File(activity.getFilesDir(), "photos/" + (path.equals("scan.jpg") ? "" : "field/") + path);
        try (FileOutputStream output = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        // The result code is delivered only after the file is in place, as a real camera would do
        // it.
        shadowOf(activity).receiveResult(capture, result, null);
        idle();
    }

    private static Bitmap qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Each set module becomes an opaque black pixel and every other cell an opaque white one,
        // one pixel per matrix cell.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        return bitmap;
    }

    @Test
    public void markerIsReachedFromTheFirstFixAndRecastMovesIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openAt("walk");
        waitFor("the map", () -> view(MapView.class) != null);
        // The map is expected to load no tiles over the network.
        assertFalse(view(MapView.class).useDataConnection());
        moveTo(52.0, 13.0);
        assertTrue(shows("130 m to the story's place"));
        // A degree of latitude is about 111320 m, and a degree of longitude is that times
        // cos(52°). This fix is therefore 120 m north and 50 m east of the first one: sqrt(120² +
        // 50²) = 130 m, the distance reported from the first fix.
        moveTo(52.0 + 120 / 111320.0, 13.0 + 50 / (111320.0 * Math.cos(Math.toRadians(52.0))));
        assertTrue(shows("Find the standing stone."));
        moveTo(52.0, 13.0);
        // From the same origin the distance now reads 150 m, not 130, so the place the app points
        // at has changed.
        assertTrue(shows("150 m to the story's place"));
        // Overlay 0 is taken to be the target marker.
        Marker target = (Marker) view(MapView.class).getOverlays().get(0);
        String before = target.getPosition().toString();
        tap("Recast");
        assertNotEquals(before, target.getPosition().toString());
    }

    @Test
    public void photoIsTakenThenRevealedWithItsOverlay() throws Exception {
        openAt("photo");
        tap("Take photo");
        takePicture(qr("oak"), Activity.RESULT_CANCELED);
        assertTrue(shows("No picture was taken."));
        tap("Take photo");
        takePicture(qr("oak"), Activity.RESULT_OK);
        assertTrue(shows("The oak, as the spirits see it."));
        ImageView overlay = null;
        // The overlay is picked out by its 0.6 alpha; the last such ImageView in tree order is
        // kept.
        for (android.view.View view : views()) if (view instanceof ImageView && view.getAlpha() == 0.6f) overlay = (ImageView) view;
        assertNotNull(overlay);
        assertNotNull(view(VideoFrameLayout.class));
    }

    @Test
    public void qrAndNfcScansPassOnlyTheRightCode() throws Exception {
        openAt("scan");
        tap("Scan QR code");
        // GATE-8 is refused, and GATE-7 completes the trip.
        takePicture(qr("GATE-8"), Activity.RESULT_OK);
        assertTrue(shows("That code does not fit here."));
        tap("Scan QR code");
        takePicture(qr("GATE-7"), Activity.RESULT_OK);
        assertTrue(shows("The trip is done."));
        // Progress is reset to the scan node and the story reopened from the library, so NFC is
        // tested from the same start.
        store.save("field", new JSONObject().put("node", "scan"));
        tap("Library");
        tap("Field Trip");
        waitFor("the scan node", () -> shows("Scan the sign at the gate."));
        // A three-byte tag id is refused; the four-byte id that follows is accepted.
        activity.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{4, 0x1a, 0x2b}));
        assertTrue(shows("That code does not fit here."));
        activity.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{4, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3}));
        assertTrue(shows("The trip is done."));
    }
}
