/*
 * Runs MainActivity under Robolectric against the Backend HTTP server on a loopback port, whose
 * /api/ base the test puts in the resell.api system property. Each test starts from an empty item
 * list and a freshly launched activity. Helpers read the screen by walking every TextView, click
 * by exact text, and keep idling the main looper until a title or condition appears, because
 * replies come back through that looper. photo() plays the camera and value() and bought() chain
 * the scan, valuation and purchase steps, so the later tests repeat that whole flow.
 */
package uk.co.ralterel.resell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * OLIVE is exactly the Wax jacket reference colour in Backend, so its photo lands near distance
   * 0 and confidence near 1. MAGENTA is over 150 away from every listing, so confidence drops
   * below 0.6 and a label photo is requested.
   */
  static final int OLIVE=0x556B2F, MAGENTA=0xFF00FF;
  /**
   * Static so one server, started in serve(), is shared by every test; launch() empties its items.
   */
  static Backend backend;
  ActivityController<MainActivity> c;
  MainActivity a;

  /** The JDK's HttpURLConnection refuses PATCH; Android's own handler, as on a device, takes it. */
  @BeforeClass public static void serve()throws Exception{backend=new Backend(0);System.setProperty("resell.api","http://127.0.0.1:"+backend.server.getAddress().getPort()+"/api/");
    // The stream handler factory can be set only once per JVM, so the Error from a second setting
    // is swallowed and the handler already installed stays. Returning null for other protocols
    // keeps their default handlers.
    try{URL.setURLStreamHandlerFactory(p->"http".equals(p)?new com.android.okhttp.HttpHandler():null);}catch(Error alreadySet){}}
  /** FileProvider keeps its roots for the whole process, but Robolectric gives each test a new cache folder. */
  @Before public void launch()throws Exception{backend.items.clear();Field roots=FileProvider.class.getDeclaredField("sCache");roots.setAccessible(true);((Map<?,?>)roots.get(null)).clear();
    // The package manager's launcher intent is used rather than a bare one, so
    // launchShowsScanScreen can check that the manifest really exposes the launcher category.
    Intent launcher=RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    // setup() takes the activity through create, start and resume, so its views exist and respond
    // to clicks.
    c=Robolectric.buildActivity(MainActivity.class,launcher).setup();a=c.get();}

  String title(){return a.title.getText().toString();}
  /**
   * Depth-first walk in view order; Buttons and EditTexts are caught too, as TextView subclasses.
   */
  List<TextView> views(View v,List<TextView> out){if(v instanceof TextView)out.add((TextView)v);if(v instanceof ViewGroup)for(int i=0;i<((ViewGroup)v).getChildCount();i++)views(((ViewGroup)v).getChildAt(i),out);return out;}
  /**
   * Each view becomes one "text|hint" line. A view with no hint appends "null" after the bar,
   * which checks such as "SCAN|" still match as a prefix.
   */
  String shown(){StringBuilder s=new StringBuilder();for(TextView t:views(a.getWindow().getDecorView(),new ArrayList<>()))s.append(t.getText()).append('|').append(t.getHint()).append('\n');return s.toString();}
  /**
   * Only the first view whose text matches exactly is clicked. Idling afterwards runs whatever the
   * click posted before the test goes on.
   */
  void click(String text){for(TextView t:views(a.getWindow().getDecorView(),new ArrayList<>()))if(t.getText().toString().equals(text)){t.performClick();shadowOf(Looper.getMainLooper()).idle();return;}fail(text+" not in "+shown());}
  /** Network calls run on their own threads and come back through the main looper. */
  void await(BooleanSupplier done)throws Exception{for(long end=System.currentTimeMillis()+15000;!done.getAsBoolean();Thread.sleep(10)){assertTrue("waiting on "+shown(),System.currentTimeMillis()<end);shadowOf(Looper.getMainLooper()).idle();}}
  /**
   * Waits up to the 15 s polling limit above for the title to read exactly t, then fails with the
   * screen dump.
   */
  void await(String t)throws Exception{await(()->title().equals(t));}
  /** Plays the camera app: writes a one-colour 2000×1500 JPEG to the file the activity asked for. */
  void photo(int rgb)throws Exception{IntentForResult r=shadowOf(a).getNextStartedActivityForResult();jpeg(rgb,a.photo);
    // IDENTIFYING… must show at once, before the looper is idled for the server's reply.
    shadowOf(a).receiveResult(r.intent,Activity.RESULT_OK,new Intent());assertEquals("IDENTIFYING…",title());await("VALUE ITEM");}
  /**
   * 2000×1500 keeps a 4:3 shape, so buyStoresItemWithScaledPhoto can check the upload came out at
   * 1280×960.
   */
  void jpeg(int rgb,File f)throws Exception{BufferedImage img=new BufferedImage(2000,1500,BufferedImage.TYPE_INT_RGB);for(int y=0;y<1500;y++)for(int x=0;x<2000;x++)img.setRGB(x,y,rgb);ImageIO.write(img,"jpg",f);}
  /**
   * The price goes in as text, so an invalid value such as "-5" still reaches the server.
   */
  void value(String price,String next)throws Exception{click("TAKE FRONT PHOTO");photo(OLIVE);a.shop.setText("Hospice shop");a.price.setText(price);click("VALUE IT");await(next);}
  /**
   * reset() makes sure the dialog returned belongs to this purchase and not to an earlier one.
   * "BUY £20.00" follows from the price of 20.
   */
  AlertDialog bought()throws Exception{ShadowAlertDialog.reset();value("20","BUYING DECISION");click("BUY £20.00");await(()->ShadowAlertDialog.getLatestAlertDialog()!=null);return ShadowAlertDialog.getLatestAlertDialog();}

  @Test public void launchShowsScanScreen(){
    // No action bar, so the title tested is the activity's own view.
    assertTrue(a.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));assertNull(a.getSupportActionBar());assertEquals("SCAN ITEM",title());
    for(String t:new String[]{"TAKE FRONT PHOTO|","|Shop (optional)","|Shop price (£)","SCAN|","STOCK|","SALES|","MORE|"})assertTrue(t,shown().contains(t));}

  @Test public void navigateToPlaceholdersAndBackToNewScan()throws Exception{
    for(String tab:new String[]{"SALES","MORE"}){click(tab);assertEquals(tab,title());assertTrue(shown().contains("Coming in the next release."));}
    // assessment is made non-null first, so the null check proves that SCAN clears it.
    a.assessment=new JSONObject();click("SCAN");assertEquals("SCAN ITEM",title());assertNull(a.assessment);}

  @Test public void takePhotoAsksCameraForProviderFileAndCancelKeepsScreen(){
    click("TAKE FRONT PHOTO");IntentForResult r=shadowOf(a).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,r.intent.getAction());assertNull(ShadowToast.getTextOfLatestToast());
    assertEquals(new File(a.getCacheDir(),"camera"),a.photo.getParentFile());assertTrue(a.photo.getName().matches("scan-\\d+\\.jpg"));
    // The camera/ folder under the cache dir has to map to this provider URI, so a stale root left
    // in FileProvider's cache from another test would break this check.
    assertEquals(Uri.parse("content://uk.co.ralterel.resell.files/camera/"+a.photo.getName()),r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    // A cancel with null data must leave the scan screen as it was.
    shadowOf(a).receiveResult(r.intent,Activity.RESULT_CANCELED,null);shadowOf(Looper.getMainLooper()).idle();assertEquals("SCAN ITEM",title());}

  /** Rotation, or Android reclaiming the app while the camera is open, gives the result to a new MainActivity. */
  @Test public void photoTakenWhileActivityIsRecreatedIsIdentified()throws Exception{
    // The request code and the photo path come from the old instance. The result can only be
    // identified if the recreated activity still knows that path.
    click("TAKE FRONT PHOTO");int code=shadowOf(a).getNextStartedActivityForResult().requestCode;File f=a.photo;a=c.recreate().get();
    jpeg(OLIVE,f);shadowOf(a).callOnActivityResult(code,Activity.RESULT_OK,new Intent());await("VALUE ITEM");}

  @Test public void identifyAsksForLabelWhenUnsureThenShowsMatch()throws Exception{
    click("TAKE FRONT PHOTO");photo(MAGENTA);assertTrue(shown().contains("More information would improve this result: photograph brand label."));
    click("ADD LABEL PHOTO");photo(OLIVE);String s=shown();
    // (?s) lets .* span newlines. A confidence of 90–100% and the missing label button show that
    // the olive label photo replaced the unsure match.
    assertTrue(s,s.contains("Barbour · Jacket|")&&s.contains("olive  M  ·  good|")&&s.matches("(?s).*Identification confidence: (9\\d|100)%.*")&&!s.contains("ADD LABEL PHOTO"));}

  @Test public void valueNeedsPriceThenAppliesBuyingRules()throws Exception{
    // Without a price, nothing is sent: a toast appears and the screen stays.
    click("TAKE FRONT PHOTO");photo(OLIVE);click("VALUE IT");assertEquals("Enter the shop price",ShadowToast.getTextOfLatestToast());assertEquals("VALUE ITEM",title());
    // Leaves at once by SCAN, waits for the abandoned request to write its valuation into the old
    // record, then idles again so a late update would run. The title must still read SCAN ITEM.
    JSONObject record=a.assessment;a.price.setText("20");click("VALUE IT");click("SCAN");await(()->record.has("valuation"));Thread.sleep(200);shadowOf(Looper.getMainLooper()).idle();assertEquals("SCAN ITEM",title());
    click("SCAN");value("20","BUYING DECISION");String s=shown();
    // The Barbour Jacket listings sold for 60, 70 and 85, giving a median of 70 and a range of
    // 60–85. Profit is 70−20 = 50, ROI is 50/20 = 250%, and the median of 12, 18 and 20 days is
    // 18.
    assertTrue(s,s.contains("Barbour Wax jacket|")&&s.contains("Expected sale  £70.00|")&&s.contains("Range  £60.00 – £85.00|")&&s.contains("Expected gross profit  £50.00\nROI  250%\nTypical selling time  18 days|")&&s.contains("✓ Meets your buying rules|")&&s.contains("BUY £20.00|"));
    // At £50, profit is 20 and ROI is 40%, below the 100% rule.
    click("SCAN");value("50","BUYING DECISION");assertTrue(shown().contains("Does not meet all buying rules|"));}

  @Test public void buyStoresItemWithScaledPhoto()throws Exception{
    AlertDialog d=bought();assertEquals("RS-0001 saved",shadowOf(d).getTitle().toString());assertEquals("Where are you putting it?",shadowOf(d).getMessage().toString());
    // substring(23) strips the 23-character "data:image/jpeg;base64," prefix before decoding.
    JSONObject item=backend.items.get(0);BufferedImage sent=ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(item.getString("photo").substring(23))));
    assertEquals(1280,sent.getWidth());assertEquals(960,sent.getHeight());
    assertEquals(20,item.getDouble("purchase_price"),0);assertEquals("Hospice shop",item.getString("shop"));assertEquals(LocalDate.now().toString(),item.getString("purchase_date"));}

  @Test public void putAwaySavesLocationAndShowsStock()throws Exception{
    // Choosing the second entry of the dialog list stores location A2, as the stock line shows.
    shadowOf(bought()).clickOnItem(1);await(()->shown().contains("1 purchased items"));assertTrue(shown().contains("RS-0001  ·  Barbour Jacket\n£70.00  ·  A2|"));
    // Items persist within a test, so the second purchase gets RS-0002. The fourth entry leaves
    // the location unassigned.
    click("SCAN");shadowOf(bought()).clickOnItem(3);await(()->shown().contains("2 purchased items"));assertTrue(shown().contains("RS-0002  ·  Barbour Jacket\n£70.00  ·  Location unassigned|"));}

  @Test public void emptyStock()throws Exception{click("STOCK");await(()->shown().contains("0 purchased items"));assertTrue(shown().contains("No stock yet. Scan your first item."));}

  @Test public void passStartsNewScan()throws Exception{value("20","BUYING DECISION");click("PASS");assertEquals("SCAN ITEM",title());assertNull(a.assessment);}

  @Test public void rejectedRequestShowsServerErrorAndTryAgain()throws Exception{
    // Backend.price rejects −5 with a 400. The screen then shows the API base URL and the server's
    // message.
    value("-5","CAN’T CONNECT");assertTrue(shown().contains(BuildConfig.API_BASE_URL+"\n\npurchase_price must be a positive number|"));
    click("TRY AGAIN");assertEquals("SCAN ITEM",title());}
}
