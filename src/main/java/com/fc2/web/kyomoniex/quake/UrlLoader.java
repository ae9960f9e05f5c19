/*
 * Fetches an image over HTTP with two-second connect and read timeouts, decodes it through
 * DecoderFactory and reports each attempt to the subclass through either onLoaded or
 * onStatusError. For type-two hosts a 200 response is also checked for marker pixels and sent to
 * onStatusError when one matches. A separate retry counter is kept: countRetry after each attempt,
 * isRetryLimitReached to test and clear it, reset to start over.
 */
package com.fc2.web.kyomoniex.quake;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

public abstract class UrlLoader
{
    /**
     * Must be set through setHost before load, because the finally block of load reads it.
     */
    protected EewSource host;
    boolean loading = false;

    // Checks the colour of fixed marker pixels in the decoded image
    private boolean isErrorPage(ValueMapper dec)
    {
        boolean isErrorPage = false;
        if (dec != null)
        {
            // Either match alone marks an error page; a null decoder never does.
            if (dec.map(0, 0) == ColorBridge.argb(255, 255, 255, 255))
            {
                isErrorPage = true;
            }
            else if (dec.map(213, 370) == ColorBridge.argb(255, 255, 51, 0))
            {
                isErrorPage = true;
            }
        }
        return isErrorPage;
    }

    protected abstract void onLoaded(ValueMapper dec);
    protected abstract void onStatusError(int statusCode);
    public void setHost(EewSource host) { this.host = host; }

    public void load(String targetUrl, boolean transparentBlack)
    {
        HttpURLConnection con = null;
        loading = true;
        int statusCode = 0;
        ValueMapper decoder = null;
        try
        {
            URL url;
            InputStream in;
            url = new URL(targetUrl);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(2000);
            con.setReadTimeout(2000);
            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.connect();
            // For error statuses getInputStream throws an IOException, which is swallowed, so
            // decoder stays null and the status code reaches onStatusError.
            statusCode = con.getResponseCode();
            in = new BufferedInputStream(con.getInputStream());
            decoder = DecoderFactory.open(in, transparentBlack);
            in.close();
        }
        catch (FileNotFoundException e)
        {
        }
        catch (UnknownHostException e)
        {
        }
        catch (IOException e)
        {
        }
        finally
        {
            // Cleared before the callbacks run, so isLoading reads false inside onLoaded and
            // onStatusError.
            loading = false;
            if (con != null)
            {
                con.disconnect();
            }
            // Runs after any swallowed exception. A failed connection leaves statusCode at 0.
            if (host.isTypeTwo())
            {
                if (statusCode == 200 && decoder != null)
                {
                    // Type-two hosts answer 200 with their error page too: a 200 response reaches
                    // onLoaded only when no marker pixel matches; otherwise it is reported as a
                    // status error.
                    if (!isErrorPage(decoder))
                    {
                        onLoaded(decoder);
                    }
                    else
                    {
                        onStatusError(statusCode);
                    }
                }
                else
                {
                    onStatusError(statusCode);
                }
            }
            else
            {
                // Other hosts get no pixel check: any 200 with a decoder goes to onLoaded.
                if (statusCode == 200 && decoder != null)
                {
                    onLoaded(decoder);
                }
                else
                {
                    onStatusError(statusCode);
                }
            }
        }
    }

    //リトライ回数カウント
    boolean firstAttempt = true;
    public void setFirstAttempt(boolean firstAttempt) { this.firstAttempt = firstAttempt; }
    int retryCount = 0;
    final int maxRetries = 15;

    void notifyFinished() { host.setAnchorTime(EewClock.currentTime.get()); }
    boolean isLoading() { return loading; }
    void reset()
    {
        firstAttempt = true;
        retryCount = 0;
    }
    /**
     * The first call after reset sets retryCount to 0 and each later call adds one, so with
     * maxRetries at 15 the limit is reached on the 16th call.
     */
    void countRetry()
    {
        if (!firstAttempt)
        {
            retryCount++;
        }
        else
        {
            retryCount = 0;
        }
        firstAttempt = false;
    }
    /**
     * A true result also clears retryCount, so an immediate second call returns false;
     * firstAttempt stays false, so the next countRetry gives 1.
     */
    public boolean isRetryLimitReached()
    {
        boolean result = false;
        if (retryCount >= maxRetries)
        {
            retryCount = 0;
            result = true;
        }
        return result;
    }
}
