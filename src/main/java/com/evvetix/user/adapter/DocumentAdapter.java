/*
 * Lists documents, each row with its picture, title, optional expiry line, optional ID number line
 * and an option marker. bindDocument loads the picture with GlideHelper from AppConfig.baseUrl
 * joined to the document's picture path and takes labels from the activity's resources. Every
 * optional view is set visible or gone in both branches on each bind, so a recycled row never
 * keeps another document's lines.
 */
package com.evvetix.user.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.evvetix.user.DocumentActivity;
import com.evvetix.user.R;
import com.evvetix.user.components.MyFontTextView;
import com.evvetix.user.models.datamodels.Document;
import com.evvetix.user.network.ResponseValidator;
import com.evvetix.user.utils.AppConfig;
import com.evvetix.user.utils.GlideHelper;
import com.evvetix.user.utils.LogUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class DocumentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Document> documents;
    /**
     * Gives Glide its context and supplies the label strings.
     */
    private DocumentActivity activity;

    public DocumentAdapter(DocumentActivity activity, ArrayList<Document> documents) {
        this.documents = documents;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateDocumentHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDocument((DocumentViewHolder) holder, position);
    }


    protected static class DocumentViewHolder extends RecyclerView.ViewHolder {
        MyFontTextView titleText;
        MyFontTextView idNumberText;
        MyFontTextView expireDateText;
        LinearLayout uploadLayout;
        ImageView documentImage;
        MyFontTextView optionText;

        public DocumentViewHolder(View itemView) {
            super(itemView);
            documentImage = (ImageView) itemView.findViewById(R.id.ivDocumentImage);
            titleText = (MyFontTextView) itemView.findViewById(R.id.tvDocumentTittle);
            uploadLayout = (LinearLayout) itemView.findViewById(R.id.llDocumentUpload);
            idNumberText = (MyFontTextView) itemView.findViewById(R.id.tvIdNumber);
            expireDateText = (MyFontTextView) itemView.findViewById(R.id.tvExpireDate);
            optionText = (MyFontTextView) itemView.findViewById(R.id.tvOption);
        }
    }


    public DocumentViewHolder inflateDocumentHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_document, parent, false);
        return new DocumentViewHolder(view);
    }


    public void bindDocument(DocumentViewHolder holder, int position) {
        Document document = documents.get(position);
        // The URL is plain concatenation of base and path; the uploading drawable shows while
        // loading and again on failure, and override asks for a 200 by 200 image.
        GlideHelper.with(activity)
                .load(AppConfig.baseUrl + document.getDocumentPicture())
                .dontAnimate()
                .placeholder(R.drawable.uploading)
                .override(200, 200)
                .error(R.drawable.uploading)
                .into(holder.documentImage);

        // When this flag is set the expiry line is shown, even if no date follows the label.
        if (document.isExpiredDate()) {
            holder.expireDateText.setVisibility(View.VISIBLE);
            String dateText = activity.getResources().getString(R.string.text_expire_date);
            try {
                // With an empty date or one that fails to parse, the line shows the label alone;
                // otherwise the converted date is appended after a space.
                if (!TextUtils.isEmpty(document.getExpiredDate())) {
                    // Read with serverDateFormat and shown with dateFormat.
                    Date date = ResponseValidator.getInstance().serverDateFormat.parse(document.getExpiredDate());
                    String displayDate = ResponseValidator.getInstance().dateFormat.format(date);
                    dateText += " " + displayDate;
                }
            } catch (ParseException e) {
                LogUtils.logException(DocumentActivity.class.getSimpleName(), e);
            }
            holder.expireDateText.setText(dateText);
        } else {
            holder.expireDateText.setVisibility(View.GONE);
        }

        if (document.isUniqueCode()) {
            // Label, a space, then the code, built the same way as the expiry line.
            holder.idNumberText.setVisibility(View.VISIBLE);
            String idText = activity.getResources().getString(R.string.text_id_number);
            idText += " " + document.getUniqueCode();
            holder.idNumberText.setText(idText);
        } else {
            holder.idNumberText.setVisibility(View.GONE);
        }
        holder.titleText.setText(document.getName());

        int option = document.getOption();
        // Only option 1 shows the option text; any other value hides it.
        holder.optionText.setVisibility(option == 1 ? View.VISIBLE : View.GONE);
    }
}
