/*
 * Sends JSON requests to the backend and prepares photos for upload. call joins
 * BuildConfig.API_BASE_URL with the route, writes an optional JSON body and reads the whole
 * response as one JSON object. A status of 400 or above becomes an IOException carrying the
 * server's message. imageData shrinks a photo file and returns it as a JPEG data URI to embed in a
 * request body.
 */
package uk.co.ralterel.resell;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class ApiClient {
  /**
   * With a null body nothing is written and no Content-Type is sent, as for GET.
   */
  static JSONObject call(String method,String route,JSONObject body) throws Exception{
    HttpURLConnection c=(HttpURLConnection)new URL(BuildConfig.API_BASE_URL+route).openConnection();
    c.setRequestMethod(method);c.setConnectTimeout(12000);c.setReadTimeout(60000);
    c.setRequestProperty("Accept","application/json");
    if(body!=null){c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json");try(OutputStream o=c.getOutputStream()){o.write(body.toString().getBytes("UTF-8"));}}
    // Error responses are read from the error stream too and must still be JSON. Their "error"
    // field becomes the IOException message, which the screen shows.
    // An error with no body has no stream.
    InputStream in=c.getResponseCode()<400?c.getInputStream():c.getErrorStream();if(in==null)throw new IOException("Request failed");StringBuilder s=new StringBuilder();try(BufferedReader r=new BufferedReader(new InputStreamReader(in))){String l;while((l=r.readLine())!=null)s.append(l);}
    // The body is parsed before the status is checked, so an error body that is not JSON throws a
    // JSON parse exception rather than this IOException.
    JSONObject out=new JSONObject(s.toString());if(c.getResponseCode()>=400)throw new IOException(out.optString("error","Request failed"));return out;}
  /**
   * The scale keeps the aspect ratio and fits both sides within 1280: a 4000x3000 image gives q =
   * min(0.32, 0.4267) = 0.32, so 1280x960. Smaller images keep their size, and all are re-encoded
   * as JPEG at quality 82.
   */
  static String imageData(File f)throws Exception{Bitmap b=BitmapFactory.decodeFile(f.getAbsolutePath());int max=1280;if(b.getWidth()>max||b.getHeight()>max){float q=Math.min((float)max/b.getWidth(),(float)max/b.getHeight());b=Bitmap.createScaledBitmap(b,(int)(b.getWidth()*q),(int)(b.getHeight()*q),true);}ByteArrayOutputStream o=new ByteArrayOutputStream();b.compress(Bitmap.CompressFormat.JPEG,82,o);return"data:image/jpeg;base64,"+Base64.encodeToString(o.toByteArray(),Base64.NO_WRAP);}
}
