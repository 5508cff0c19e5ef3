/*
 * Downloads a URL's body on an AsyncTask and keeps the last successfully read text, which callers
 * can poll through getResponse. One shared instance holds the context, that cached text and a
 * count of task launches the executor rejected. The constructor also records the default time
 * zone's current offset in whole hours, its short name and its ID. A fetch does nothing when no
 * network reports a connected state. It also leaves the previous response in place if reading
 * fails.
 */
package prompter.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class NetworkFetcher
{
    private static NetworkFetcher instance;
    private Context context = null;
    private String response = null;
    private Integer timezoneH = 0;
    private String tzn = null;
    private String tzi = null;
    private Integer failures = 0;

    private NetworkFetcher(Context context )
    {
        this.context = context;

        TimeZone tz = TimeZone.getDefault();

        // getOffset at the current instant includes any daylight-saving shift in force now.
        long offset = tz.getOffset((new Date()).getTime());

        // Integer division truncates partial hours, so +5:30 (19,800,000 ms) becomes 5.
        timezoneH = (int)(offset / 3600000);
        tzn = tz.getDisplayName(false, TimeZone.SHORT);

        tzi = tz.getID();
    }

    /** gets the instance via lazy initialization (creates on first time used) */
    public static synchronized NetworkFetcher getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new NetworkFetcher(context);
        }
        return instance;
    }

    /**
     * Synchronized, so overlapping background tasks download one at a time and do not interleave
     * their writes to response.
     */
    private synchronized void fetch(String url)
    {
        if (!isOnline(context))
        {
            return;
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpEntity httpEntity = null;
        HttpResponse httpResponse = null;

        HttpGet httpGet = new HttpGet(url);

        try
        {
            httpResponse = httpClient.execute(httpGet);
            httpEntity = httpResponse.getEntity();
            InputStream is = httpEntity.getContent();
            BufferedInputStream bis = new BufferedInputStream(is);
            // The initial capacity of 50 bytes grows as bytes are appended.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);

            int current = 0;
            // The stream is read one byte at a time until read returns -1 at the end of the body.
            while((current = bis.read()) != -1)
            {
                baf.append((byte)current);
            }

            /* Convert the Bytes read to a String. */
            String text = new String(baf.toByteArray());
            // The response is replaced only after the whole body was read; the bytes were decoded
            // with the platform default charset.
            setResponse(text);
        }
        catch(IOException e)
        {
            // An IOException ends the fetch and keeps the earlier response; the finally block
            // still shuts the connection manager down.
            return;
        }
        finally
        {
            // Closes the connection and the response stream with it
            httpClient.getConnectionManager().shutdown();
        }
        return;
    }


    private void setResponse(String data)
    {
        this.response = data;
    }

    public String getResponse()
    {
        // Null until a first fetch succeeds.
        return response;
    }

    public boolean isOnline(Context context)
    {
        // Returns true as soon as any reported network is CONNECTED; a missing manager or a null
        // network list gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        NetworkInfo[] netInfo = cm.getAllNetworkInfo();

        if (netInfo != null)
        {
            for (int i = 0; i < netInfo.length; i++)
            {
                if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public void fetchAsync(final String url)
    {
        class FetchTask extends AsyncTask<String, Void, Void>
        {
            protected Void fetchUrl(String... urls)
            {
                // The url captured from fetchAsync is used; execute passes no arguments, so urls
                // is empty.
                fetch(url);
                return null;
            }

            @Override
            protected Void doInBackground(String... urls)
            {
                return fetchUrl(urls);
            }
        }
        try
        {
            // execute throws RejectedExecutionException when the executor cannot take the task.
            new FetchTask().execute();
            // A successful launch resets the count, so failures holds the number of consecutive
            // rejections.
            failures = 0;

        }
        catch (RejectedExecutionException e)
        {
            failures++;
        }
    }

}
