/*
 * Fetches rank data over HTTP or from a cached file and draws it into the given views. The
 * constructor builds a URL from the rank server and port stored in the "SP" preferences, plus a
 * path chosen by requestType. doInBackground performs the GET for types 1 to 3, or reads the
 * cached top list for type 4, and leaves the text in resultString and the outcome in resultStatus.
 * onPostExecute then renders by type on the UI thread. Types 2 and 4 draw a top list and record
 * highestScore, which type 3 later uses to scale its nearby list, with the device's own score
 * inserted.
 */
package com.zenrimex.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zenrimex.justvt.MainActivity;
import com.zenrimex.mdm.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpAsyncTask extends AsyncTask<Integer, Integer, String> {
	/**
	 * These defaults apply only when the "SP" preferences lack RankServer or RankPort.
	 */
	private String server = "203.0.113.10";
	private int port = 9000;
	private String percentagePath = "/rank/percentage?score=";
	private String topPath = "/rank/top?number=";
	private String nearbyPath = "/rank/nearby?score=";
	private String url ;
	/**
	 * 0 means success and 1 means the request failed; the type 4 branch can set -1. onPostExecute
	 * checks only for 0.
	 */
	private int resultStatus = 0;
	private double param;
	private int requestType;
	private View testView;
	private View rankView;
	private Context context;
    private LayoutInflater inflater;
    
    private String resultString = "";
    /**
     * Fallback bar width in pixels; types 2 to 4 replace it with 80% of rankView's width before
     * drawing.
     */
    private int maxWidth = 550;
    /**
     * Static so it outlives a single task: it holds the top bar's score from a type 2 or 4 run and
     * scales the bars of type 3.
     */
    private static double highestScore;
	/**
	 * Example: type 1 with param 1234.5 appends /rank/percentage?score=1234.5 to the base URL.
	 * Type 2 casts param to int, so 10.0 becomes number=10. Any other type, including 4, keeps the
	 * bare base URL, which is never fetched.
	 */
	public HttpAsyncTask (View testView, View rankView, View deviceView, Context context, LayoutInflater inflater, int requestType, double param){
		url = "";
		SharedPreferences sp = context.getSharedPreferences("SP", Context.MODE_PRIVATE);
		url = "http://" + sp.getString("RankServer", server) + ":" + sp.getInt("RankPort", port);
		this.testView = testView;
		this.rankView = rankView;
		this.inflater = inflater;
		this.param = param;
		this.context = context;
		if (requestType == 1){
			url = url + percentagePath + this.param;
		}else if(requestType == 2){
			url = url + topPath + (int)this.param;
		}else if(requestType == 3){
			url = url + nearbyPath + this.param;
		}
		this.requestType = requestType;
		
	}
	@Override
	protected void onPreExecute() {
		
	}
   
	@Override
	protected String doInBackground(Integer... params) { 
		String cancelNetReqString = "";
		HttpClient httpclient = null;
		try {          
		    // Type 4 makes no request and reloads the top list last saved by a successful type 2
		    // or 4 draw.
		    if(requestType == 4){
		    	resultString = readDeviceRankString();
		    	if (resultString == ""){
		    		resultStatus = -1;
		    	}	
		    }else{
		    	httpclient = new DefaultHttpClient();
		        HttpGet httpGet = new HttpGet(url);               
		        HttpResponse response = httpclient.execute(httpGet);
		        StatusLine statusLine = response.getStatusLine();
		        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
		        	resultStatus = 0;
		            ByteArrayOutputStream out = new ByteArrayOutputStream();
		            response.getEntity().writeTo(out);
		            out.close();
		            // Type 1 wraps the body between the over and user strings with spaces around
		            // it; types 2 and 3 keep the raw body for parsing.
		            if (requestType == 1){
		            	resultString = context.getString(R.string.justvt_over) + " " + out.toString() + " " + context.getString(R.string.justvt_user); 
		            }else if(requestType == 2 || requestType == 3){
		            	resultString = out.toString();
		            }
		        } 
		        else{
		        	// For a non-200 status, the body stream is closed and an exception thrown, so
		        	// the catch below clears resultString and the status stays 1.
		        	resultStatus = 1;
		            //Closes the connection.
		            response.getEntity().getContent().close();
		            throw new IOException(statusLine.getReasonPhrase());
		        }
		    }
		} catch (Exception e) {
			// Every failure lands here, network errors included, so onPostExecute sees empty text
			// and status 1.
			resultString = "";
			resultStatus = 1;
		} finally {
			// httpclient stays null for type 4, which opens no connection, so only real requests
			// shut a connection manager down.
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		return cancelNetReqString;
	}
	 
    
	@Override
	protected void onPostExecute(String result) {
		// One decimal place with grouping, so 12345.67 formats as 12,345.7; it is used only for
		// the device's own score in type 3.
		DecimalFormat df = new DecimalFormat("###,##0.0"); 
		// On success, type 1 shows the percentage line at 16dip and shrinks the score to 48dip. On
		// failure it hides the line by setting size 0 and enlarges the score to 60dip.
		if (requestType == 1){
			if(resultStatus == 0){
				TextView tv = (TextView)testView.findViewById(R.id.percentage);
				tv.setText(resultString);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				tv = (TextView)testView.findViewById(R.id.score);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
			}else{
				TextView tv = (TextView)testView.findViewById(R.id.percentage);
				tv.setText("");
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0);
				tv = (TextView)testView.findViewById(R.id.score);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 60);
			}
		} 
		else if (requestType == 2){
			// Bars span up to 80% of rankView's width, so 1000 px gives a maxWidth of 800.
			maxWidth = (int)(rankView.getWidth() * 0.8);
			if(resultStatus == 0){
				LinearLayout layout;
				// If the requesting placeholder is shown, it is removed; otherwise the previous
				// list is cleared, so a refresh does not append duplicate bars.
				TextView tv = (TextView)rankView.findViewById(R.id.requesting);
				if(tv != null){
					layout = (LinearLayout)tv.getParent();
					layout.removeView(tv);
				}else{
					layout = (LinearLayout)rankView.findViewById(R.id.top10_list);
					layout.removeAllViews();
				}
				RankInfo[] rankinfos = parseDeviceRankString();
				// Caches the raw server text in top10.txt, which a later type 4 task reads back.
				storeDeviceRankString();
                for (int i = 0; i < rankinfos.length; i++){
                	// After sorting, the highest score comes first, so each width is
                	// maxWidth*score/highestScore; for example, 800*600/1200 gives 400 px, and the
                	// first bar is full width.
                	if(i == 0){
                		highestScore = rankinfos[i].score;
                	}
                	final View scoreBar = inflater.inflate(R.layout.score_bar, null);  
                	TextView score_tv = (TextView)scoreBar.findViewById(R.id.rank_score);
                	score_tv.setText((i+1) + ". " + rankinfos[i].model + " " + rankinfos[i].score);
                	// Only the first three bars keep the layout's own colour; every later bar gets
                	// a translucent white.
                	if (i > 2){
                		View v = scoreBar.findViewById(R.id.myRectangleView);
                		v.setBackgroundColor(0x22ffffff);
                	}
                	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                	layout = (LinearLayout)rankView.findViewById(R.id.top10_list);
				    layout.addView(scoreBar, i, params);
				    View my_v = scoreBar.findViewById(R.id.myRectangleView);
					RelativeLayout.LayoutParams my_params = (RelativeLayout.LayoutParams)my_v.getLayoutParams();
					my_params.width = (int)(maxWidth*rankinfos[i].score/highestScore);
				    my_v.setLayoutParams(my_params);
                }
                Toast.makeText(context, context.getString(R.string.justvt_refreshed), Toast.LENGTH_SHORT).show(); 
			}else{
				// On failure, any list already on screen stays. The network-failed text appears
				// only when the cache read is empty, in a placeholder that is recreated with the
				// requesting id if it is absent.
				if (readDeviceRankString() == ""){
					TextView tv = (TextView)rankView.findViewById(R.id.requesting);
					if(tv == null){
						final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						LinearLayout layout = (LinearLayout)rankView.findViewById(R.id.top10_list);
						layout.removeAllViews();
						tv = new TextView(context);
						tv.setId(R.id.requesting);
						layout.addView(tv, 0, params);
					}
					tv.setText(context.getString(R.string.justvt_netfailed));
				}
			}
		}
		else if(requestType == 3){
			// mark stays true until the device's own row is added. j is the next insert index, and
			// rank is the number printed on the next row, seeded from the first entry.
			LinearLayout layout;
			boolean mark = true;
			int i, j = 0;
			int rank = 0;
			maxWidth = (int)(rankView.getWidth() * 0.8);
			if(resultStatus == 0){
				TextView tv = (TextView)rankView.findViewById(R.id.untested);
				if(tv != null){
					layout = (LinearLayout)tv.getParent();
					layout.removeView(tv);
				}else{
					layout = (LinearLayout)rankView.findViewById(R.id.my_rank_list);
					layout.removeAllViews();
				}
				RankInfo[] rankinfos = parseDeviceRankString2();                
                for (i = 0; i < rankinfos.length; i++){
                	if (i == 0){
                		rank = rankinfos[i].rank;
                	}
                	String mScore = rankinfos[i].score + "";
                	// The device row goes in before the first entry it scores above, takes that
                	// rank, and pushes later ranks down. For example, ranks 5, 6, 7 with scores
                	// 900, 800, 700 and param 850 print 5 (900), 6 (my device 850), 7 (800), 8
                	// (700). If param beats no entry, no device row is drawn.
                	if ((param > rankinfos[i].score) && (mark == true)){
						mark = false;
						final View scoreBar = inflater.inflate(R.layout.score_bar, null);  
	                	TextView scTextView = (TextView)scoreBar.findViewById(R.id.rank_score);
	                	scTextView.setText(rank + ". " + " " + context.getString(R.string.justvt_my_device) + "  " + df.format(param) + "    " );
	                	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					    layout = (LinearLayout)rankView.findViewById(R.id.my_rank_list);
					    layout.addView(scoreBar, j, params);
					    View my_v = scoreBar.findViewById(R.id.myRectangleView);
						RelativeLayout.LayoutParams my_params = (RelativeLayout.LayoutParams)my_v.getLayoutParams();
						// Scaled by the static highestScore from an earlier top-list run, not by
						// this list's own maximum.
						my_params.width = (int)(maxWidth*param/highestScore);
					    my_v.setLayoutParams(my_params);
					    j++;
					    rank++;
					}
					final View scoreBar = inflater.inflate(R.layout.score_bar, null);  
                	TextView scTextView = (TextView)scoreBar.findViewById(R.id.rank_score);
                	scTextView.setText(rank + ". " + rankinfos[i].model + " " + mScore + "    ");
                	final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                	final LinearLayout myList = (LinearLayout)rankView.findViewById(R.id.my_rank_list);
                	myList.addView(scoreBar, j, params);
				    View my_v = scoreBar.findViewById(R.id.myRectangleView);
					RelativeLayout.LayoutParams my_params = (RelativeLayout.LayoutParams)my_v.getLayoutParams();
					my_params.width = (int)(maxWidth*rankinfos[i].score/highestScore);
				    my_v.setLayoutParams(my_params);
				    // Every server row in this list turns translucent; only the device row keeps
				    // the layout's colour.
				    View v = scoreBar.findViewById(R.id.myRectangleView);
					v.setBackgroundColor(0x22ffffff);
					j++;
					rank++;
                 }
			}else{
				// On failure, shows the network-failed text in a placeholder with the untested id,
				// first clearing the list and creating the placeholder if it is absent.
				TextView tv = (TextView)rankView.findViewById(R.id.untested);
				if(tv == null){
					final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layout = (LinearLayout)rankView.findViewById(R.id.my_rank_list);
					layout.removeAllViews();
					tv = new TextView(context);
					tv.setId(R.id.untested);
					layout.addView(tv, 0, params);
				}
				tv.setText(context.getString(R.string.justvt_netfailed));
			}
		}else if(requestType == 4){
			// Type 4 repeats the type 2 success drawing from the cached text but shows no toast;
			// on failure it changes nothing.
			maxWidth = (int)(rankView.getWidth() * 0.8);
			if(resultStatus == 0){
				LinearLayout layout;
				TextView tv = (TextView)rankView.findViewById(R.id.requesting);
				if(tv != null){
					layout = (LinearLayout)tv.getParent();
					layout.removeView(tv);
				}else{
					layout = (LinearLayout)rankView.findViewById(R.id.top10_list);
					layout.removeAllViews();
				}
				RankInfo[] rankinfos = parseDeviceRankString();
				// Writes the same cached text back to top10.txt.
				storeDeviceRankString();
                for (int i = 0; i < rankinfos.length; i++){
                	if(i == 0){
                		highestScore = rankinfos[i].score;
                	}
                	final View scoreBar = inflater.inflate(R.layout.score_bar, null);  
                	TextView score_tv = (TextView)scoreBar.findViewById(R.id.rank_score);
                	score_tv.setText((i+1) + ". " + rankinfos[i].model + " " + rankinfos[i].score);
                	if (i > 2){
                		View v = scoreBar.findViewById(R.id.myRectangleView);
                		v.setBackgroundColor(0x22ffffff);
                	}
                	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                	layout = (LinearLayout)rankView.findViewById(R.id.top10_list);
				    layout.addView(scoreBar, i, params);
				    View my_v = scoreBar.findViewById(R.id.myRectangleView);
					RelativeLayout.LayoutParams my_params = (RelativeLayout.LayoutParams)my_v.getLayoutParams();
					my_params.width = (int)(maxWidth*rankinfos[i].score/highestScore);
				    my_v.setLayoutParams(my_params);
                }
			}
		}

		// Only type 3 ends the pull-to-refresh gesture, whether its request succeeded or not.
		if(requestType == 3){
			PullToRefreshScrollView view = (PullToRefreshScrollView) rankView.findViewById(R.id.pull_refresh_scrollview);    
	   	  	view.onRefreshComplete();
		}
	}
	
	/**
	 * One leaderboard row; entries from the top list are built with rank 0.
	 */
	class RankInfo implements Comparable<RankInfo>{
		public int rank;
		public String model;
		public double score;

		public RankInfo(){

		}

		public RankInfo(int rank, String model,double score){
			this.rank = rank;
			this.model = model;
			this.score = score;
		}

		@Override
		public int compareTo(RankInfo rankinfo) {
			double s = rankinfo.score;
			int r = rankinfo.rank;
			// Orders by score descending, with ties broken by rank ascending, and never returns 0;
			// for example, 900 against 800 gives -1, so 900 sorts first.
			return (this.score == s) ? (this.rank < r ? -1 : 1) : (this.score > s ? -1 : 1 );
		}

	}
	
	/**
	 * The cache file is top10.txt under MainActivity.sWorkDir.
	 */
	private void storeDeviceRankString(){
		MainActivity.WriteTxtFile(resultString,  MainActivity.sWorkDir + "top10.txt");
	}
	
	private String readDeviceRankString(){
		return MainActivity.ReadTxtFile(MainActivity.sWorkDir + "top10.txt");
	}
	
	/**
	 * Parses comma-separated model:score pieces. Braces and single quotes become spaces. The text
	 * before the first colon, trimmed and minus its first character, is the model, and the text
	 * after it is the score. A piece with no colon or a non-numeric score throws, and nothing here
	 * catches it.
	 */
	private RankInfo[] parseDeviceRankString(){
		String [] disposedString = resultString.split(",");  
		RankInfo[] rankinfos = new RankInfo[disposedString.length];
		String m;
		double d; 
		String dstr;
		String mstr;
		int i = 0;
		for (String subString : disposedString) {
			dstr = subString.replace('{', ' ');
			mstr = dstr.replace('}', ' ');
			dstr = mstr.replace('\'', ' ');
			// For example, the piece {'xA1': 950.5 yields model A1 and score 950.5.
			m = dstr.split(":")[0].trim().substring(1);
			d = Double.parseDouble(dstr.split(":")[1].trim());
			rankinfos[i] = new RankInfo(0, m ,d);
			i++;
		}
		Arrays.sort(rankinfos);
		return rankinfos;
	}
	
	/**
	 * Applies the same cleanup to rank:model:score pieces. The first field is parsed as an int
	 * rank, the second loses its first character to become the model, and the third is the score;
	 * for example, {'3': 'xB2': 870 gives rank 3, model B2 and score 870.0.
	 */
	private RankInfo[] parseDeviceRankString2(){
		String [] disposedString = resultString.split(",");  
		RankInfo[] rankinfos = new RankInfo[disposedString.length];
		String m;
		double d;
		int r; 
		String dstr;
		String mstr;
		int i = 0;
		for (String subString : disposedString) {
			dstr = subString.replace('{', ' ');
			mstr = dstr.replace('}', ' ');
			dstr = mstr.replace('\'', ' ');
			r = Integer.parseInt(dstr.split(":")[0].trim());
			m = dstr.split(":")[1].trim().substring(1);
			d = Double.parseDouble(dstr.split(":")[2].trim());
			rankinfos[i] = new RankInfo(r, m ,d);
			i++;
		}
		Arrays.sort(rankinfos);
		return rankinfos;
	}
}
