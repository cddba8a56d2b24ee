/*
 * Shows a weather station's latest report on a screen with a randomly chosen background. On each
 * resume with a connection, it either reuses the values saved in the activity's preferences or
 * downloads the report text in a DownloadFileTask once the stored report time is more than 15
 * minutes old. The downloaded text is cut into date, time, wind, temperature, humidity and rain
 * strings by fixed offsets after label strings. Those strings are saved to preferences with the
 * report's time and then shown. Without a connection, or when the download fails, a dialog with a
 * close button appears instead.
 */
package com.dorratra.msbgweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WeatherActivity extends Activity {

	/**
	 * 900000 ms. It is compared with the saved report time, not the download time, so a report
	 * whose own time is already older than this is fetched again on every resume.
	 */
	static final int UPDATE_INTERVAL = 1000*60*15; // 15 mins
	static final int CON_ERROR = R.string.no_internet_msg;
	static final int FILE_ERROR = R.string.exception_msg;
	NetworkUtil networkUtil = new NetworkUtil();
	Context context;
	LinearLayout layout;
	String wttText;
	TextView tvDate;
	TextView tvTemp;
	TextView tvWind;
	TextView tvHum;
	TextView tvRain;
	TextView tvTitle;
	
	SharedPreferences weatherData;
	Date currTime;
	/**
	 * Set to the current time in GetWeatherFile and replaced only when the report's date and time
	 * parse; its value becomes the saved timestamp.
	 */
	Date wsDataTime;
	
	String temp;
	String wind;
	String hum;
	String rain;
	// Empty, not null, until a report gives them: a report without its header line then fails to parse, like a bad date.
	String date = "";
	String time = "";
	DownloadFileTask downloadTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.weather);
		layout = (LinearLayout) findViewById(R.id.MainLayout);
		SetRandomBackground();		
		
		tvDate=(TextView) findViewById(R.id.tvDateValue);
		tvTemp=(TextView) findViewById(R.id.tvTempOutValue);
		tvHum=(TextView) findViewById(R.id.tvHumValue);
		tvRain=(TextView) findViewById(R.id.tvRainValue);
		tvWind=(TextView) findViewById(R.id.tvWindValue);
	}
	
	@Override
	protected void onResume() {
		// Without a connection the cached values are not shown either; only the error dialog
		// appears.
		if (networkUtil.CheckConnectivity(context))
			GetWeatherFile();
		else
			WeatherErrorDialog(CON_ERROR);		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// A download still running is dropped with its dialog; the next screen starts its own.
		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask.dialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Loads weatherData, which SaveWeatherData and GetWeatherData later use, so this must run
	 * before them. A missing timestamp reads as 0, so the first run always downloads.
	 */
	private void GetWeatherFile(){
		currTime=new Date();
		wsDataTime=new Date();
		weatherData=getPreferences(MODE_PRIVATE);
		long spTime=weatherData.getLong("timestamp",0);
		if ((currTime.getTime()-spTime)>UPDATE_INTERVAL) {
			downloadTask=new DownloadFileTask();
			downloadTask.execute();
		} else {
				GetWeatherData();
				ShowWeatherData();
		}
	}
	
	private void SetRandomBackground(){
		int[] imageArr = new int[] { R.drawable.back01, R.drawable.back02, R.drawable.back03,
									 R.drawable.back04, R.drawable.back05, R.drawable.back06,
									 R.drawable.back07, R.drawable.back08, R.drawable.back09,
									 R.drawable.back10, R.drawable.back11, R.drawable.back12,
									 R.drawable.back13, R.drawable.back14, R.drawable.back15,
									 R.drawable.back16, R.drawable.back17, R.drawable.back18,
									 R.drawable.back19, R.drawable.back20, R.drawable.back21,
									 R.drawable.back22, R.drawable.back23};
		Random r=new Random();
		// nextInt gives 0 to 22, one index for each drawable in the 23-entry array.
		int n= r.nextInt(imageArr.length);		
		layout.setBackgroundResource(imageArr[n]);
	}

	/**
	 * Each value is a fixed-width slice starting one character after its label: 8 characters for
	 * the date, wind and rain, 6 for temperature and humidity. A label that is not found leaves
	 * its field as it was.
	 */
	private void ParseTextFile(){
		String curData="ULTIMETER WEATHER REPORT";
		int index=wttText.indexOf(curData);
		if (index>-1) {
			date=wttText.substring(index+1+curData.length(),index+9+curData.length());
			// This skips the date and one more separator, then takes the 7 characters of "hh:mma".
			time=wttText.substring(index+10+curData.length(),index+17+curData.length());
		}
		//parse date from MM/DD/YY to DD/MM/YY
		SimpleDateFormat dateFormater = new SimpleDateFormat("MM/dd/yy", Locale.US);
		try {
			// Example: 03/25/12 becomes 25/03/12. On a parse failure the date stays as read and
			// the error is only printed.
			Date dateObj = dateFormater.parse(date);
			SimpleDateFormat postFormater = new SimpleDateFormat("dd/MM/yy", Locale.US);			
			date = postFormater.format(dateObj);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		//parse time from hh:mma to HH:mm
		SimpleDateFormat hourFormater = new SimpleDateFormat("hh:mma", Locale.US);
		try {
			// Example: 02:05PM becomes 14:05.
			Date hourObj = hourFormater.parse(time);
			SimpleDateFormat postFormater = new SimpleDateFormat("HH:mm", Locale.US);			
			time = postFormater.format(hourObj);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		//convert data/time string to date object
		SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.US);
		try {
			// Parses the rewritten pair, such as 25/03/12 14:05, so it depends on both earlier
			// conversions having run.
			wsDataTime=formater.parse(date + " " + time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
  
		curData="Wind:     Cur";
		index=wttText.indexOf(curData);
		if (index>-1)
			wind=wttText.substring(index+1+curData.length(),index+9+curData.length());
		curData="Temp Out: Cur";
		index=wttText.indexOf(curData);
		if (index>-1)
			temp=wttText.substring(index+1+curData.length(),index+7+curData.length());
		curData="Hum Out:  Cur";
		index=wttText.indexOf(curData);
		if (index>-1)
			hum=wttText.substring(index+1+curData.length(),index+7+curData.length());	
		curData="Rain:   Today";
		index=wttText.indexOf(curData);
		if (index>-1)
			rain=wttText.substring(index+1+curData.length(),index+9+curData.length());
	}
	
	private void ShowWeatherData(){
		tvDate.setText(date + "\n" + time);
		tvTemp.setText(temp);
		tvWind.setText(wind);
		tvHum.setText(hum);
		tvRain.setText(rain);
	}
	
	private void SaveWeatherData(){		
		SharedPreferences.Editor editor=weatherData.edit();
		editor.putString("wdate", date);
		editor.putString("wtime", time);
		editor.putString("wtemp", temp);
		editor.putString("wwind", wind);
		editor.putString("whum", hum);
		editor.putString("wrain", rain);
		// Stores the report's own time, which GetWeatherFile compares against UPDATE_INTERVAL.
		editor.putLong("timestamp", wsDataTime.getTime());
		editor.commit();
	}
	
	private void GetWeatherData(){
		// The empty defaults cover keys that were never written.
		date=weatherData.getString("wdate", "");
		time=weatherData.getString("wtime", "");
		temp=weatherData.getString("wtemp", "");
		wind=weatherData.getString("wwind", "");
		hum=weatherData.getString("whum", "");
		rain=weatherData.getString("wrain", "");
	}
	
	private void WeatherErrorDialog(int msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// setCancelable(false) stops the back key from closing the dialog, so the close button is
		// the only way out.
		builder.setMessage(msg)
        		.setCancelable(false)
        		.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {  
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
        			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	private class DownloadFileTask extends AsyncTask<Void, Void, String>{	
		
		ProgressDialog dialog  = null;			
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. The dialog stays up until onPostExecute
			// or onDestroy dismisses it.
			dialog = new ProgressDialog(context);
			dialog.setMessage(context.getResources().getString(R.string.download_msg));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();		
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String txt=null;
			DefaultHttpClient httpclient = new DefaultHttpClient();
			try {
				HttpGet httpget = new HttpGet("http://weather-station.example/WeatherReport/wtt/wtt.txt");
				HttpResponse response = httpclient.execute(httpget);
				// Any answer but 200 OK, such as the error page for a missing report, is a failed download.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					return null;
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				
				StringBuilder sb = new StringBuilder();			  
				String line = null;
				while ((line = reader.readLine()) != null) {    	
					// readLine strips line ends, so one newline is added back per line, keeping
					// the labels on their own lines for ParseTextFile.
					sb.append(line + "\n");
				}
			  
				txt = sb.toString();
				is.close();
				reader.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the connection, and with it the response stream, also when reading fails.
				httpclient.getConnectionManager().shutdown();
			}
			// Returns null on any I/O failure or error answer, which onPostExecute turns into the error dialog.
			return txt;
		}
		  
		@Override
		protected void onPostExecute(String textFile){
		  // Runs on the UI thread, so it can touch views directly. Doing the parse, then the save,
		  // then the show keeps the shown values and the stored values the same.
		  dialog.dismiss();
		  if (textFile != null) {	  
			  wttText=textFile;
			  ParseTextFile();
			  SaveWeatherData();
			  ShowWeatherData();			  
		  } else {
			  WeatherErrorDialog(FILE_ERROR);
		  }
      }
	}
}
