/*
 * Walks one item through photo, identification, valuation and purchase against the backend, on
 * screens built entirely in code. Each screen method clears the shared scroll area and refills it.
 * Network calls run on a new Thread and return through runOnUiThread to a screen method or to
 * error. The photo and assessment fields carry state between steps: takePhoto sets photo, identify
 * fills assessment, value nests a valuation inside it, and buy sends both. The bottom row switches
 * between scan, stock and placeholder screens.
 */
package uk.co.ralterel.resell;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{
  /**
   * Formats amounts in pounds for the UK locale, so 12.5 is shown as £12.50.
   */
  final int teal=Color.rgb(15,118,110); final NumberFormat money=NumberFormat.getCurrencyInstance(Locale.UK);
  /**
   * These views belong to the current screen. scan and decision each rebuild shop and price, so
   * buy reads whichever fields were built last.
   */
  LinearLayout page; TextView title; EditText price; EditText shop; ImageView preview;
  /**
   * scan resets assessment to null, which value() uses to tell whether a pending result still
   * belongs to the current record.
   */
  File photo; JSONObject assessment; ActivityResultLauncher<Uri> camera;
  /**
   * The launcher must be registered during onCreate, before the activity starts. A cancelled or
   * failed capture leaves the current screen as it is.
   * The photo's file is kept across recreation, for the result that reaches the new instance.
   */
  @Override public void onCreate(Bundle b){ super.onCreate(b); if(b!=null)photo=(File)b.getSerializable("photo"); camera=registerForActivityResult(new ActivityResultContracts.TakePicture(),ok->{if(ok){preview.setImageURI(Uri.fromFile(photo));identify();}}); shell(); scan(); }
  /**
   * Saving photo lets the camera result still find its file after the activity is recreated.
   */
  @Override protected void onSaveInstanceState(Bundle b){super.onSaveInstanceState(b);b.putSerializable("photo",photo);}
  TextView text(String s,int size){TextView v=new TextView(this);v.setText(s);v.setTextSize(size);v.setTextColor(Color.rgb(30,41,59));v.setPadding(0,10,0,10);return v;}
  Button button(String s){Button b=new Button(this);b.setText(s);b.setTextColor(Color.WHITE);b.setBackgroundColor(teal);return b;}
  /**
   * Builds a fixed title, a scroll area with height 0 and weight 1 that takes all remaining
   * height, and a row of four equal-width buttons. SALES and MORE both fall through to
   * placeholder.
   */
  void shell(){LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Color.rgb(248,250,252));root.setPadding(22,20,22,10);title=text("RESELL",24);title.setTextColor(teal);title.setTypeface(null,Typeface.BOLD);root.addView(title);ScrollView scroll=new ScrollView(this);page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);scroll.addView(page);root.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));LinearLayout nav=new LinearLayout(this);String[]labels={"SCAN","STOCK","SALES","MORE"};for(String l:labels){Button b=new Button(this);b.setText(l);b.setOnClickListener(v->{if(l.equals("SCAN"))scan();else if(l.equals("STOCK"))stock();else placeholder(l);});nav.addView(b,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));}root.addView(nav);setContentView(root);}
  void clear(String t,String sub){page.removeAllViews();title.setText(t);page.addView(text(sub,16));}
  /**
   * Resetting assessment here makes any valuation still in flight be dropped when it returns.
   */
  void scan(){assessment=null;clear("SCAN ITEM","One record, from first photo to sale.");preview=new ImageView(this);preview.setMinimumHeight(380);preview.setBackgroundColor(Color.rgb(226,232,240));preview.setScaleType(ImageView.ScaleType.CENTER_CROP);page.addView(preview,new LinearLayout.LayoutParams(MATCH_PARENT,420));Button take=button("TAKE FRONT PHOTO");take.setOnClickListener(v->takePhoto());page.addView(take);shop=new EditText(this);shop.setHint("Shop (optional)");page.addView(shop);price=new EditText(this);price.setHint("Shop price (£)");price.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);page.addView(price);}
  /**
   * The file name uses the current time in milliseconds, so each capture gets a new file. If
   * FileProvider has no matching authority or path for this file, getUriForFile throws and the
   * message is shown as a toast.
   */
  void takePhoto(){try{File d=new File(getCacheDir(),"camera");d.mkdirs();photo=new File(d,"scan-"+System.currentTimeMillis()+".jpg");camera.launch(FileProvider.getUriForFile(this,getPackageName()+".files",photo));}catch(Exception e){toast(e.getMessage());}}
  /**
   * Both the image encoding and the request run off the UI thread. The response must contain a
   * "data" object, or the exception leads to the error screen.
   */
  void identify(){loading("IDENTIFYING…","Reading the garment and checking what information is missing.");new Thread(()->{try{JSONObject b=new JSONObject().put("image",ApiClient.imageData(photo));assessment=ApiClient.call("POST","identify",b).getJSONObject("data");runOnUiThread(this::decision);}catch(Exception e){runOnUiThread(()->error(e));}}).start();}
  void loading(String t,String sub){page.removeAllViews();title.setText(t);page.addView(text(sub,16));page.addView(new ProgressBar(this));}
  /**
   * Confidence 0.87 shows as 87%. A missing value gives NaN, which Math.round turns into 0%. A
   * condition such as like_new shows as "like new". ADD LABEL PHOTO replaces photo and reruns
   * identify on the new image alone. New shop and price fields replace the ones from scan, so text
   * typed there is not carried over.
   */
  void decision(){clear("VALUE ITEM",assessment.optString("brand","Unknown")+" · "+assessment.optString("category","Item"));page.addView(text(assessment.optString("colour","")+"  "+assessment.optString("size","")+"  ·  "+assessment.optString("condition","unknown").replace('_',' '),17));int conf=(int)Math.round(assessment.optDouble("confidence")*100);page.addView(text("Identification confidence: "+conf+"%",15));if(assessment.optBoolean("needs_more_info")){TextView ask=text("More information would improve this result: photograph "+assessment.optString("requested_photo","brand label")+".",16);ask.setTextColor(Color.rgb(180,83,9));page.addView(ask);Button again=button("ADD LABEL PHOTO");again.setOnClickListener(v->takePhoto());page.addView(again);}shop=new EditText(this);shop.setHint("Shop");page.addView(shop);price=new EditText(this);price.setHint("Shop price (£)");price.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);page.addView(price);Button value=button("VALUE IT");value.setOnClickListener(v->value());page.addView(value);}
  /**
   * A price that fails to parse leaves the screen unchanged. The valuation is nested inside
   * assessment, so buy() later sends it with the identification.
   * A result for a record that SCAN has since replaced is dropped.
   */
  void value(){double p;try{p=Double.parseDouble(price.getText().toString());}catch(Exception e){toast("Enter the shop price");return;}loading("VALUING…","Finding comparables and applying your buying rules.");JSONObject a=assessment;new Thread(()->{try{JSONObject b=new JSONObject().put("identification",a).put("purchase_price",p);a.put("valuation",ApiClient.call("POST","value",b).getJSONObject("data"));runOnUiThread(()->{if(a==assessment)showValuation(p);});}catch(Exception e){runOnUiThread(()->{if(a==assessment)error(e);});}}).start();}
  /**
   * Reads the valuation that value() nested into assessment. ROI is rounded, so 34.6 shows as 35%.
   * PASS returns to scan, which discards the assessment.
   */
  void showValuation(double p){JSONObject v=assessment.optJSONObject("valuation");clear("BUYING DECISION",assessment.optString("brand")+" "+assessment.optString("subcategory",assessment.optString("category")));page.addView(text("Expected sale  "+money.format(v.optDouble("expected_sale")),26));page.addView(text("Range  "+money.format(v.optDouble("low"))+" – "+money.format(v.optDouble("high")),17));page.addView(text("Expected gross profit  "+money.format(v.optDouble("expected_profit"))+"\nROI  "+Math.round(v.optDouble("roi_percent"))+"%\nTypical selling time  "+v.optInt("expected_days")+" days",19));TextView pass=text(v.optBoolean("meets_rules")?"✓ Meets your buying rules":"Does not meet all buying rules",19);pass.setTextColor(v.optBoolean("meets_rules")?teal:Color.rgb(185,28,28));page.addView(pass);LinearLayout row=new LinearLayout(this);Button buy=button("BUY "+money.format(p));buy.setOnClickListener(x->buy(p));Button no=new Button(this);no.setText("PASS");no.setOnClickListener(x->scan());row.addView(buy,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));row.addView(no,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));page.addView(row);}
  /**
   * Sends today's date, the typed shop, the price and the whole assessment, including its
   * valuation, with the latest photo re-encoded. In the dialog, choices 0 to 2 map to A1 to A3,
   * and "Assign later" (index 3) sends an empty location. Every choice goes through assign.
   */
  void buy(double p){new Thread(()->{try{JSONObject b=new JSONObject().put("source","Charity shop").put("shop",shop==null?"":shop.getText()).put("purchase_date",LocalDate.now()).put("purchase_price",p).put("identification",assessment).put("photo",ApiClient.imageData(photo));JSONObject item=ApiClient.call("POST","items",b).getJSONObject("data");runOnUiThread(()->{new AlertDialog.Builder(this).setTitle(item.optString("sku")+" saved").setMessage("Where are you putting it?").setItems(new String[]{"A1","A2","A3","Assign later"},(d,w)->assign(item.optInt("id"),w<3?"A"+(w+1):"" )).show();});}catch(Exception e){runOnUiThread(()->error(e));}}).start();}
  /**
   * After a successful PATCH, even one with an empty location, the screen moves to the stock list.
   */
  void assign(int id,String loc){new Thread(()->{try{ApiClient.call("PATCH","items/"+id,new JSONObject().put("location",loc));runOnUiThread(this::stock);}catch(Exception e){runOnUiThread(()->error(e));}}).start();}
  /**
   * Expects "data" to be an array of item objects.
   */
  void stock(){loading("STOCK","Loading inventory…");new Thread(()->{try{JSONArray a=ApiClient.call("GET","items",null).getJSONArray("data");runOnUiThread(()->renderStock(a));}catch(Exception e){runOnUiThread(()->error(e));}}).start();}
  /**
   * An item with an empty or missing location is shown as unassigned.
   */
  void renderStock(JSONArray a){clear("STOCK",a.length()+" purchased items");if(a.length()==0)page.addView(text("No stock yet. Scan your first item.",17));for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);TextView t=text(o.optString("sku")+"  ·  "+o.optString("brand","Unknown")+" "+o.optString("category","")+"\n"+money.format(o.optDouble("suggested_price"))+"  ·  "+(o.optString("location").isEmpty()?"Location unassigned":o.optString("location")),18);t.setPadding(18,18,18,18);t.setBackgroundColor(Color.WHITE);page.addView(t,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));}}
  void placeholder(String x){clear(x,"Coming in the next release. V1 focuses on sourcing and purchased inventory.");}
  /**
   * Any exception lands here. For backend errors, the message is the server's "error" text passed
   * on by ApiClient. TRY AGAIN restarts at scan and discards the current assessment.
   */
  void error(Exception e){clear("CAN’T CONNECT","Check that the Resell backend is running at:\n"+BuildConfig.API_BASE_URL+"\n\n"+e.getMessage());Button b=button("TRY AGAIN");b.setOnClickListener(v->scan());page.addView(b);}void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
}
