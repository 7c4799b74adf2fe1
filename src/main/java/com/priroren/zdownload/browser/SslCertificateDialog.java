/*
 * Shows an SSL certificate in an alert dialog. show() inflates the ssl_certificate layout, fills
 * in the issued-to and issued-by names and the validity dates, and sets that view on the builder
 * just before the dialog appears. Each call to show builds a fresh view from the certificate given
 * to the constructor.
 */
package com.priroren.zdownload.browser;

import android.content.Context;
import android.net.http.SslCertificate;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import com.priroren.zdownload.R;

/**
 * Dialog builder that displays a SSL Certificate to the user.
 */
public final class SslCertificateDialog extends AlertDialog.Builder {
	SslCertificate certificate;
	
	public SslCertificateDialog (Context context, SslCertificate certificate) {
		super(context);
		this.certificate = certificate;
	}
	
    private View buildCertificateView( Context context, SslCertificate certificate) {
    	return createCertificateView(certificate, context);
    }
	
    /**
     * Formats with the user's locale date pattern, date only and no time; a missing date shows as
     * an empty string.
     */
    private String formatDate( Context context, Date date )
    {
        if( date == null )
            return "";

        java.text.DateFormat df = DateFormat.getDateFormat( context );
        return df.format( date );
    }
	public View createCertificateView( SslCertificate certificate, Context context)
	    {
	        View inflated = LayoutInflater.from( context ).inflate( R.layout.ssl_certificate, null );

	        // When a name is null, its three text views keep whatever the layout defines.
	        SslCertificate.DName issuedTo = certificate.getIssuedTo();
	        if( issuedTo != null )
	        {
	            ( (TextView) inflated.findViewById( R.id.to_common ) ).setText( issuedTo.getCName() );
	            ( (TextView) inflated.findViewById( R.id.to_org ) ).setText( issuedTo.getOName() );
	            ( (TextView) inflated.findViewById( R.id.to_org_unit ) ).setText( issuedTo.getUName() );
	        }

	        SslCertificate.DName issuedBy = certificate.getIssuedBy();
	        if( issuedBy != null )
	        {
	            ( (TextView) inflated.findViewById( R.id.by_common ) ).setText( issuedBy.getCName() );
	            ( (TextView) inflated.findViewById( R.id.by_org ) ).setText( issuedBy.getOName() );
	            ( (TextView) inflated.findViewById( R.id.by_org_unit ) ).setText( issuedBy.getUName() );
	        }

	        String issuedon = formatDate( context, certificate.getValidNotBeforeDate() );
	        ( (TextView) inflated.findViewById( R.id.issued_on ) ).setText( issuedon );

	        String expires = formatDate( context, certificate.getValidNotAfterDate() );
	        ( (TextView) inflated.findViewById( R.id.expires_on ) ).setText( expires );

	        return inflated;
	    }
	
	@Override
	public AlertDialog show() {
		// The view is built here, at display time, using the builder's context.
		setView( buildCertificateView(getContext(), certificate) );
		AlertDialog result = super.show();
		return result;
	}
}
