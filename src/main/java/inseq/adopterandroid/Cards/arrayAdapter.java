/*
 * Binds each cards item to an R.layout.item view for the swipe deck, setting name, distance and
 * the two detail strings as text and passing the photo to setImage. setImage is static, and the
 * details and matches screens also call it to show either a Uri's image or the placeholder.
 */
package inseq.adopterandroid.Cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import inseq.adopterandroid.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Shows each card with its name, photo, distance and the two front details.
 */
public class arrayAdapter extends ArrayAdapter<cards> {

    public arrayAdapter(Context context, int resourceId, List<cards> items) {
        super(context, resourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position must lie within the adapter's list; getItem throws for an index outside it.
        cards card_item = getItem(position);
        // A recycled row arrives as convertView and is refilled; a new view is inflated only when
        // there is none to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(card_item.name);
        ((TextView) convertView.findViewById(R.id.distance)).setText(card_item.distance);
        ((TextView) convertView.findViewById(R.id.cardDetail0)).setText(card_item.cardDetail0);
        ((TextView) convertView.findViewById(R.id.cardDetail1)).setText(card_item.cardDetail1);
        setImage(convertView.findViewById(R.id.image), card_item.profileImageUrl);
        return convertView;
    }

    /** "default", or a photo that cannot be read, shows the placeholder; else the photo at the Uri. */
    public static void setImage(ImageView imageView, String profileImageUrl) {
        // A null profileImageUrl throws NullPointerException here, so callers must pass a Uri
        // string or "default".
        if (!profileImageUrl.equals("default")) {
            // ContentResolver.openInputStream handles content, file and android.resource Uris and
            // throws FileNotFoundException, an IOException, for the others. Those cases fall
            // through to the placeholder. Try-with-resources closes the stream once the drawable
            // is built.
            try (InputStream photo = imageView.getContext().getContentResolver().openInputStream(Uri.parse(profileImageUrl))) {
                imageView.setImageDrawable(Drawable.createFromStream(photo, profileImageUrl));
                // This return skips the placeholder line, so the placeholder is set only for
                // "default" or after a failed read.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        imageView.setImageResource(R.drawable.profile_placeholder);
    }
}
