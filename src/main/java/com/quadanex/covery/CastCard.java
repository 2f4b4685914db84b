/*
 * Renders a square now-playing card as JPEG bytes from a JSON card object. render first gathers
 * three pictures in parallel through picturesFor, which hands each slot to choice on the shared
 * three-thread pool. choice tries cached URLs, then downloads through fetch, which accepts only
 * HTTPS images from allowlisted hosts, bounds their size and decodes them into the shared LRU
 * cache. paintCard then draws everything in a 1024-unit space scaled to the requested side, using
 * one shared paint and the canvas field c. paintCard must set c before text, credit, wave or img
 * run.
 */
package com.quadanex.covery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class CastCard {

    /**
     * ARGB colours shared by the drawing helpers; the 0xFF top byte makes each fully opaque.
     */
    static final int MINT = 0xFF79E6CC;
    static final int LILAC = 0xFFC7A6FF;
    static final int MUTE = 0xFFBDB6D2;
    static final int LIGHT = 0xFFFAF8FF;

    /**
     * Keyed by URL string. The default sizeOf counts entries, so at most 12 bitmaps are held
     * whatever their pixel size. LruCache is thread-safe, which matters because fetch runs on pool
     * threads.
     */
    static final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>(12);

    /**
     * Three threads, so the three picture slots of one card can be resolved at the same time.
     */
    static final ExecutorService pictures =
            Executors.newFixedThreadPool(3);

    /**
     * Lower-casing with Locale.US keeps the comparison independent of the device locale. Suffix
     * rules start with a dot, so "a.dzcdn.net" passes but "fakedzcdn.net" does not. The remaining
     * names must match exactly.
     */
    static boolean publicHost(String host) {
        host = host.toLowerCase(Locale.US);

        return host.equals("cdn-images.dzcdn.net")
                || host.endsWith(".dzcdn.net")
                || host.endsWith(".audius.co")
                || host.endsWith(".audius.org")
                || host.endsWith(".theblueprint.xyz")
                || host.endsWith(".figment.io")
                || host.endsWith(".open-audio-validator.com")
                || host.endsWith(".staked.cloud")
                || host.endsWith(".mainnet.audiusindex.org")
                || host.endsWith(".altego.net")
                || host.equals("audius.zeogrid.com")
                || host.equals("v.monophonic.digital")
                || host.equals("audius.node-operator.example")
                || host.equals("v.audius.node-operator.example")
                || host.equals("validator.stuffisup.com")
                || host.equals("validator.soundmaxx.xyz")
                || host.equals("audius-nodes.com");
    }

    /**
     * For the "art" slot, four fields are tried in priority order, and the LinkedHashSet drops
     * duplicates while keeping that order; other slots use only their own key. Any cached URL wins
     * before network work starts. Otherwise URLs are fetched in order and the first bitmap that
     * decodes is returned, or null if every attempt fails.
     */
    static Bitmap choice(JSONObject card, String key) {
        // Cover art may come from several alternative fields
        String[] keys = "art".equals(key)
                ? new String[]{"art", "freshArt", "replica", "artAlt"}
                : new String[]{key};

        LinkedHashSet<String> urls = new LinkedHashSet<>();

        for (String name : keys) {
            String url = card.optString(name);
            if (!url.isEmpty()) {
                urls.add(url);
            }
        }

        // The cache pass comes first, so a cache hit on a later alternative beats a slow download
        // of an earlier one.
        for (String url : urls) {
            Bitmap cached = images.get(url);
            if (cached != null) {
                return cached;
            }
        }

        // Caps downloads at three, so with four distinct art candidates the fourth is never
        // fetched.
        int tries = 0;

        for (String url : urls) {
            Bitmap bitmap = fetch(url);
            if (bitmap != null) {
                return bitmap;
            }
            if (++tries == 3) {
                break;
            }
        }

        // Fall back to a smaller Deezer rendition
        String url = card.optString(key);
        // Only the primary key's URL is rewritten, e.g. ".../500x500-x.jpg" becomes
        // ".../250x250-x.jpg". fetch still applies all of its checks to the new URL.
        if (url.startsWith("https://cdn-images.dzcdn.net/") && url.contains("/500x500-")) {
            return fetch(url.replace("/500x500-", "/250x250-"));
        }

        return null;
    }

    /**
     * Every rejection yields null: a wrong scheme, credentials, an explicit port, a host outside
     * publicHost, a resolved local address, a non-200 status, a body over 1,500,000 bytes,
     * dimensions outside 10..4096, or any exception. Only successes are cached, so a failing URL
     * is tried again on the next call.
     */
    static Bitmap fetch(String url) {
        if (url.isEmpty()) {
            return null;
        }

        Bitmap cached = images.get(url);
        if (cached != null) {
            return cached;
        }

        HttpURLConnection connection = null;

        try {
            URL address = new URL(url);

            // getPort is -1 only when the URL names no port, so even an explicit ":443" is
            // refused.
            if (!"https".equals(address.getProtocol())
                    || address.getUserInfo() != null
                    || address.getPort() != -1
                    || !publicHost(address.getHost())) {
                return null;
            }

            // Refuse hosts resolving to local, private or unique-local (fc00::/7) addresses
            for (InetAddress ip : InetAddress.getAllByName(address.getHost())) {
                // Every resolved address must pass, so a single local record rejects the whole
                // host. In the last test, 0xfc & 0xfe and 0xfd & 0xfe both give 0xfc, so both
                // prefixes of the range match.
                if (ip.isSiteLocalAddress()
                        || ip.isLoopbackAddress()
                        || ip.isLinkLocalAddress()
                        || ip.isAnyLocalAddress()
                        || ip.isMulticastAddress()
                        || ip.getAddress().length == 16 && (ip.getAddress()[0] & 0xfe) == 0xfc) {
                    return null;
                }
            }

            connection = (HttpURLConnection) address.openConnection();
            // Redirects are not followed, so a 3xx response fails the 200 test below instead of
            // reaching a host that was never checked.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(2300);
            connection.setReadTimeout(3000);

            // An unknown length is reported as -1 and passes here; the streaming loop below
            // enforces the same limit.
            if (connection.getResponseCode() != 200
                    || connection.getContentLength() > 1500000) {
                return null;
            }

            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {

                byte[] chunk = new byte[8192];
                int read;

                while ((read = in.read(chunk)) != -1) {
                    // Checked before writing, so the buffer never exceeds the limit. With
                    // 1,495,000 bytes held, a full 8192-byte read would reach 1,503,192 and
                    // aborts.
                    if (buffer.size() + read > 1500000) {
                        return null;
                    }
                    buffer.write(chunk, 0, read);
                }

                byte[] bytes = buffer.toByteArray();

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the header without allocating pixels. For undecodable
                // data, outWidth and outHeight stay -1, which the range check rejects.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                if (options.outWidth < 10 || options.outHeight < 10
                        || options.outWidth > 4096 || options.outHeight > 4096) {
                    return null;
                }

                options.inJustDecodeBounds = false;
                // Starts at 1 and doubles below. With integer division, a 1800-pixel side stops at
                // 2, since 900 is not above 900. A 4096 side ends at 8, because 4096, 2048 and
                // 1024 all exceed 900 and 512 does not.
                options.inSampleSize = 1;

                // Downsample until the longer side fits within 900 pixels
                while (Math.max(options.outWidth, options.outHeight)
                        / options.inSampleSize > 900) {
                    options.inSampleSize *= 2;
                }

                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

                if (bitmap != null) {
                    // Keyed by the exact URL passed in, so a 250x250 rewrite is cached apart from
                    // its 500x500 source.
                    images.put(url, bitmap);
                }

                return bitmap;
            }
        } catch (Exception ignored) {
            // Malformed URLs, lookup failures, timeouts and I/O errors all end here the same way;
            // callers cannot tell them apart.
            return null;
        } finally {
            // Runs on every path, including the early returns made after the connection was
            // opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Shared by all drawing helpers, so each one sets the attributes it relies on rather than
     * trusting earlier calls. wave ends by restoring FILL style, and img clears its gradient
     * shader after use.
     */
    final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG);
    /**
     * Replaced by paintCard for each card and read by every drawing helper.
     */
    Canvas c;

    /**
     * Draws one line at baseline y, cut with a trailing ellipsis when it would be wider than width
     * at the given size. The shader and style are reset first, so a gradient or stroke left on the
     * shared paint does not affect the text.
     */
    void text(
            String value, float x, float y, float width, float size, int color, boolean bold) {

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        c.drawText(
                TextUtils.ellipsize(
                        value, paint, width, TextUtils.TruncateAt.END)
                        .toString(),
                x, y, paint);
    }

    /**
     * Draws a role label over a value of up to three lines, in the 272-wide column at x 704,
     * centred in a 118-high slot starting at y. The value's size starts at 39 and drops by 2 until
     * the layout fits in 116 with no ellipsis. It stops at 27 even if the text still doesn't fit,
     * so at most seven sizes are tried. An empty value shows a dash.
     */
    void credit(String role, String value, int y) {
        if (value.isEmpty()) {
            value = "—";
        }

        // A copy is needed because the layout keeps drawing with its own paint. text, called for
        // the role label before layout.draw, changes the shared paint's size and colour.
        TextPaint paint = new TextPaint(this.paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(LIGHT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        int size = 39;
        StaticLayout layout;

        while (true) {
            paint.setTextSize(size);

            layout = StaticLayout.Builder.obtain(
                    value,
                    0,
                    value.length(),
                    paint,
                    272
            )
                    .setIncludePad(false)
                    .setMaxLines(3)
                    .setEllipsize(TextUtils.TruncateAt.END)
                    .build();

            // Checking only the last line is enough, because with three max lines any truncation
            // is reported on the final line.
            if (size <= 27
                    || layout.getHeight() <= 116 && layout.getEllipsisCount(
                    layout.getLineCount() - 1) == 0) {
                break;
            }

            size -= 2;
        }

        // Centres the block vertically: a 60-high layout gives top = y + 29. A layout taller than
        // 118 gives a negative offset and starts above y.
        int top = y + (118 - layout.getHeight()) / 2;

        // The label baseline sits 26 below top and the value starts 38 below, so the label stays
        // above the wrapped value.
        text(role, 704, top + 26, 272, 31, MINT, true);

        c.save();
        c.translate(704, top + 38);
        layout.draw(c);
        c.restore();
    }

    /**
     * Draws six vertical rounded strokes, spaced 4 times scale apart, each running from top[i] to
     * height[i] scaled. The second array therefore holds end offsets, not lengths. The stroke
     * width and cap stay changed afterwards.
     */
    void wave(float x, float y, float scale, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2.7f * scale);
        paint.setColor(color);

        int[] top = {10, 6, 3, 8, 5, 10};
        int[] height = {13, 17, 21, 15, 18, 13};

        for (int i = 0; i < 6; i++) {
            c.drawLine(
                    x + i * 4 * scale,
                    y + top[i] * scale,
                    x + i * 4 * scale,
                    y + height[i] * scale,
                    paint
            );
        }

        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a square of side size at x, y, clipped to a rounded rectangle. A bitmap is
     * centre-cropped to its largest square: 900x600 uses the source rect 150..750 by 0..600. With
     * no bitmap, a placeholder is drawn instead: a diagonal gradient, a dark disc, nine thin
     * rings, a lilac centre disc and the wave bars.
     */
    void img(Bitmap bitmap, int x, int y, int size, float radius) {
        RectF box = new RectF(x, y, x + size, y + size);

        Path path = new Path();
        path.addRoundRect(box, radius, radius, Path.Direction.CW);

        c.save();
        c.clipPath(path);

        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int crop = Math.min(width, height) / 2;

            c.drawBitmap(
                    bitmap,
                    new Rect(
                            width / 2 - crop,
                            height / 2 - crop,
                            width / 2 + crop,
                            height / 2 + crop
                    ),
                    box,
                    paint
            );
        } else {
            paint.setShader(new LinearGradient(
                    x,
                    y,
                    x + size,
                    y + size,
                    0xFF8759BC,
                    0xFF176560,
                    Shader.TileMode.CLAMP
            ));

            c.drawRect(box, paint);
            // Cleared at once, because the discs and rings below would otherwise be filled with
            // the gradient.
            paint.setShader(null);

            float center = x + .5f * size;
            float middle = y + .5f * size;

            paint.setColor(0xFF171326);
            c.drawCircle(center, middle, .44f * size, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(.004f * size);
            paint.setColor(0xFF342940);

            // Insets 26, 28 … 42 give radii from 0.26 to 0.42 of size: all inside the 0.44 disc
            // and outside the 0.205 centre disc.
            for (int inset = 26; inset < 43; inset += 2) {
                c.drawCircle(center, middle, size * inset / 100f, paint);
            }

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(LILAC);
            c.drawCircle(center, middle, .205f * size, paint);

            wave(
                    center - .135f * size,
                    middle - .162f * size,
                    .0135f * size,
                    0xFF26163F
            );
        }

        c.restore();
    }

    /**
     * All three lookups start at once. The futures are then awaited in order against one shared
     * deadline 3.9 s from now, so the total wait stays near 3.9 s rather than 3.9 s per slot. A
     * slot whose lookup fails or misses the deadline stays null, and img draws its placeholder.
     * Late tasks are not cancelled and keep running.
     */
    Bitmap[] picturesFor(JSONObject card) throws Exception {
        String[] keys = {"art", "artistPic", "albumPic"};

        List<Future<Bitmap>> work = new ArrayList<>();

        for (String key : keys) {
            work.add(pictures.submit(() -> choice(card, key)));
        }

        Bitmap[] result = new Bitmap[keys.length];
        long stop = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(2700 + 1200);

        for (int index = 0; index < result.length; index++) {
            try {
                // Math.max keeps the timeout positive once the deadline has passed, so a future
                // that is already done still returns its bitmap.
                result[index] = work.get(index).get(
                        Math.max(1, stop - System.nanoTime()),
                        TimeUnit.NANOSECONDS
                );
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * Draws on a new side-by-side bitmap, with every coordinate in a 1024-unit space that the
     * scale maps onto side; side 512 halves everything. pics must hold three entries in the order
     * art, artist picture, album picture, as picturesFor returns them.
     */
    Bitmap paintCard(JSONObject card, Bitmap[] pics, int side) {
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        c = new Canvas(out);

        float scale = side / 1024f;
        c.scale(scale, scale);

        // Null positions spread the three colours evenly. drawPaint fills the whole canvas before
        // the shader is cleared.
        paint.setShader(new LinearGradient(
                0,
                0,
                980,
                1100,
                new int[]{0xFF392452, 0xFF141121, 0xFF102E31},
                null,
                Shader.TileMode.CLAMP
        ));

        c.drawPaint(paint);
        paint.setShader(null);

        wave(56, 24, 3.8f, LILAC);

        text("Covery", 153, 99, 406, 85, LIGHT, true);
        text("by Samplewood", 156, 143, 358, 37, LILAC, true);
        text("Tribute and", 676, 78, 324, 44, MINT, true);
        text("Cover Bands", 676, 130, 324, 44, MINT, true);

        img(pics[0], 52, 194, 434, 30);
        img(pics[1], 526, 208, 156, 78);
        img(pics[2], 526, 420, 156, 23);

        // "guess" picks a translated "possible" label over the fixed ORIGINAL. The translation
        // follows the card's lang as set by CastNotes.make.
        credit(
                card.optBoolean("guess")
                        ? CastNotes.tr(card, "POSIBLE", "POSSIBLE", "POSSIBLE")
                        : "ORIGINAL",
                card.optString("original"),
                208
        );
        credit(
                CastNotes.tr(card, "ÁLBUM", "ÀLBUM", "ALBUM"),
                card.optString("album"),
                420
        );

        text(card.optString("title"), 52, 718, 924, 68, LIGHT, true);
        text(card.optString("user"), 52, 779, 924, 45, LILAC, true);

        // Prefers the list name, falls back to style, then appends the date. The line starts with
        // the separator when both list and style are empty.
        String meta = card.optString("list");
        if (meta.isEmpty()) {
            meta = card.optString("style");
        }
        if (!card.optString("date").isEmpty()) {
            meta += "   ·   " + card.optString("date");
        }

        text(meta, 52, 838, 644, 34, MUTE, false);

        // Seconds are shown as m:ss, with Locale.ROOT for ASCII digits: 185 becomes 3:05. Zero or
        // a missing value hides it.
        int duration = card.optInt("duration");

        if (duration > 0) {
            text(
                    String.format(
                            Locale.ROOT,
                            "%d:%02d",
                            duration / 60,
                            duration % 60
                    ),
                    785,
                    838,
                    185,
                    38,
                    MINT,
                    true
            );
        }

        paint.setColor(0x33FFFFFF);
        c.drawRect(52, 868, 972, 871, paint);

        // When a following track exists, the left footer shows the translated "next" label and the
        // bottom line shows its title and user. Otherwise the footer shows the source and the
        // bottom line stays empty.
        JSONArray upcoming = card.optJSONArray("next");
        JSONObject first = upcoming != null
                ? upcoming.optJSONObject(0)
                : null;

        text(
                first != null
                        ? CastNotes.tr(card, "SIGUE", "SEGÜENT", "NEXT")
                        : card.optString("source"),
                52,
                928,
                410,
                36,
                MINT,
                true
        );

        // Position is already 1-based from CastNotes.make, e.g. "4 / 12". Missing values print as
        // 0.
        text(
                card.optInt("position") + " / " + card.optInt("count"),
                788,
                928,
                212,
                34,
                MINT,
                true
        );

        if (first != null) {
            text(
                    first.optString("title") + "  ·  " + first.optString("user"),
                    52,
                    985,
                    924,
                    42,
                    LIGHT,
                    true
            );
        }

        return out;
    }

    /**
     * Once compressed, the bitmap is recycled, since only the JPEG bytes leave this method. Cached
     * source pictures are left untouched.
     */
    byte[] render(JSONObject card) throws Exception {
        Bitmap a = paintCard(card, picturesFor(card), 1024);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        a.compress(Bitmap.CompressFormat.JPEG, 90, buffer);
        a.recycle();

        return buffer.toByteArray();
    }
}
