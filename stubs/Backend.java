// Stand-in for the Resell backend, which can't be had here: a small in-memory JSON server with the routes
// MainActivity calls under /api/. Garment recognition is a plain stand-in: it matches the photo's average
// colour to the nearest reference listing below. Valuation, buying rules and stock are worked out for real.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
  /** brand, category, subcategory, colour, size, condition, sold price (£), days to sell, colour of the photo */
  static final Object[][] LISTINGS={
    {"Barbour","Jacket","Wax jacket","olive","M","good",85,12,0x556B2F},
    {"Barbour","Jacket","Quilted jacket","navy","L","very_good",60,18,0x1F2A44},
    {"Barbour","Jacket","Gilet","brown","S","good",70,20,0x6B4423},
    {"Levi's","Jeans","501","blue","W32 L32","good",35,9,0x3B5B8C},
    {"Ralph Lauren","Shirt","Oxford shirt","white","L","very_good",30,7,0xF0F0EE}};
  public final List<JSONObject> items=new ArrayList<>();
  public final HttpServer server;

  public Backend(int port)throws Exception{server=HttpServer.create(new InetSocketAddress("127.0.0.1",port),0);server.createContext("/api/",this::handle);server.start();}

  void handle(HttpExchange x)throws java.io.IOException{int status=200;JSONObject out=new JSONObject();
    try{String route=x.getRequestURI().getPath().substring(5),m=x.getRequestMethod();byte[] raw=x.getRequestBody().readAllBytes();JSONObject in=raw.length==0?new JSONObject():new JSONObject(new String(raw,"UTF-8"));Object data;
      if(m.equals("POST")&&route.equals("identify"))data=identify(in.optString("image"));
      else if(m.equals("POST")&&route.equals("value"))data=value(in.getJSONObject("identification"),price(in));
      else if(m.equals("POST")&&route.equals("items"))data=add(in,price(in));
      else if(m.equals("GET")&&route.equals("items"))data=new JSONArray(items);
      else if(m.equals("PATCH")&&route.startsWith("items/")){int id=Integer.parseInt(route.substring(6));if(id<1||id>items.size())throw new Reject(404,"No item "+id);data=items.get(id-1).put("location",in.optString("location"));}
      else throw new Reject(404,"No route "+m+" "+route);
      out.put("data",data);
    }catch(Reject e){status=e.status;out=error(e.getMessage());}catch(Exception e){status=400;out=error(e.toString());}
    byte[] b=out.toString().getBytes("UTF-8");x.getResponseHeaders().set("Content-Type","application/json");x.sendResponseHeaders(status,b.length);x.getResponseBody().write(b);x.close();}

  static JSONObject error(String s){return new JSONObject(java.util.Map.of("error",s));}
  static double price(JSONObject in)throws Reject{double p=in.optDouble("purchase_price");if(!(p>0))throw new Reject(400,"purchase_price must be a positive number");return p;}

  static JSONObject identify(String image)throws Exception{
    if(!image.startsWith("data:image/jpeg;base64,"))throw new Reject(400,"image must be a JPEG data URI");
    BufferedImage img=ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.substring(23))));if(img==null)throw new Reject(400,"image is not a readable JPEG");
    long r=0,g=0,b=0,n=(long)img.getWidth()*img.getHeight();for(int y=0;y<img.getHeight();y++)for(int x=0;x<img.getWidth();x++){int c=img.getRGB(x,y);r+=c>>16&255;g+=c>>8&255;b+=c&255;}
    Object[] best=null;double dist=Double.MAX_VALUE;for(Object[] l:LISTINGS){int c=(int)l[8];double d=Math.sqrt(Math.pow(r/n-(c>>16&255),2)+Math.pow(g/n-(c>>8&255),2)+Math.pow(b/n-(c&255),2));if(d<dist){dist=d;best=l;}}
    double confidence=Math.max(0,1-dist/150);JSONObject o=new JSONObject().put("brand",best[0]).put("category",best[1]).put("subcategory",best[2]).put("colour",best[3]).put("size",best[4]).put("condition",best[5]).put("confidence",confidence).put("needs_more_info",confidence<0.6);
    return confidence<0.6?o.put("requested_photo","brand label"):o;}

  /** Comparables are the listings of the category, of the brand too where any match. Rules: ROI at least 100% and profit at least £5. */
  static JSONObject value(JSONObject id,double price)throws Exception{
    List<Object[]> comps=new ArrayList<>(),brand=new ArrayList<>();for(Object[] l:LISTINGS)if(l[1].equals(id.optString("category"))){comps.add(l);if(l[0].equals(id.optString("brand")))brand.add(l);}
    if(!brand.isEmpty())comps=brand;if(comps.isEmpty())throw new Reject(400,"No comparables for "+id.optString("category"));
    double[] sold=comps.stream().mapToDouble(l->(int)l[6]).sorted().toArray(),days=comps.stream().mapToDouble(l->(int)l[7]).sorted().toArray();
    double sale=median(sold),profit=sale-price,roi=profit/price*100;
    return new JSONObject().put("expected_sale",sale).put("low",sold[0]).put("high",sold[sold.length-1]).put("expected_profit",profit).put("roi_percent",roi).put("expected_days",(int)Math.round(median(days))).put("meets_rules",roi>=100&&profit>=5);}
  static double median(double[] s){return(s[(s.length-1)/2]+s[s.length/2])/2;}

  JSONObject add(JSONObject in,double price)throws Exception{
    JSONObject id=in.getJSONObject("identification"),item=new JSONObject().put("id",items.size()+1).put("sku",String.format("RS-%04d",items.size()+1)).put("brand",id.optString("brand")).put("category",id.optString("category")).put("suggested_price",id.getJSONObject("valuation").getDouble("expected_sale")).put("location","");
    for(String k:Arrays.asList("source","shop","purchase_date","photo"))item.put(k,in.optString(k));items.add(item.put("purchase_price",price));return item;}

  static final class Reject extends Exception{final int status;Reject(int status,String message){super(message);this.status=status;}}
}
