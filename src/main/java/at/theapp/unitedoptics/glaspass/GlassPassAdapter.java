/*
 * Shows each pass row from the cursor as one TextView whose background, bold title and text lines
 * come from that row's columns. newView inflates R.layout.text_view and binds it at once, and
 * bindView rebinds recycled views. A row with a non-empty picturePath gets the photo background.
 * Otherwise the background depends on whether "created" falls within the last two hours. The text
 * is built as HTML: the title from the type code, then the glassType and date lines when present.
 */
package at.theapp.unitedoptics.glaspass;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import at.theapp.unitedoptics.R;

public class GlassPassAdapter extends CursorAdapter {

	public GlassPassAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor curser) {
		TextView tv = (TextView) view.findViewById(R.id.text);
		
		String picturePath = curser.getString(curser.getColumnIndex("picturePath"));
		
		boolean isNew = false;
		if(picturePath != null && picturePath.length() != 0){
			tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_glass_pass_photo));
		}else{
			// "created" is read in seconds, and multiplying by 1000L makes the product a long in
			// milliseconds so it can be compared with currentTimeMillis without int overflow.
			long created = curser.getInt(curser.getColumnIndex("created")) * 1000L;
			// passes created within the last two hours are marked as new
			if(System.currentTimeMillis() - 1000 * 60 * 60 * 2 < created){
				isNew = true;
				
			}else{
				isNew = false;
			}
			if(isNew){
				tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_glass_pass_form_new));
			}else{
				tv.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background_glass_pass_form));
			}
		}
		String title = context.getString(R.string.glass_pass);
		String type = curser.getString(curser.getColumnIndex("type"));
		// "PH" gives the hearing-aid title and "PL" the lens title. Any other code, including
		// null, keeps the glass-pass title, and calling equals on the literal never throws for
		// null.
		if ("PH".equals(type)){
			title = context.getString(R.string.hearingaid_pass);
		}else if ("PL".equals(type)){
			title = context.getString(R.string.lens_pass);
		}
		
		String html = "<b>"+title+"</b>";
		String description = curser.getString(curser.getColumnIndex("glassType"));
		if(description != null){
			html += "<br>"+description;
		}
		String from = curser.getString(curser.getColumnIndex("date"));
		if(from != null){
			html += "<br>"+context.getString(R.string.from)+" "+from;
		}

		// 120 dp is converted for the screen, so a density of 2.0 gives 240 px of left padding.
		int paddingPixelLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, context.getResources().getDisplayMetrics());
		tv.setPadding(paddingPixelLeft,0,0,0);
		tv.setText(Html.fromHtml(html));
	}

	@Override
	public View newView(Context context, Cursor curser, ViewGroup parent) {
		LayoutInflater inflator = LayoutInflater.from(context);
		View view = inflator.inflate(R.layout.text_view, null);

		bindView(view, context, curser);

		return view;
	}
}
