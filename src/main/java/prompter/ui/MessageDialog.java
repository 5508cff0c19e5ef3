/*
 * Shows a dialog with a title and an HTML body, each given either as a String or as a string
 * resource id. When the caller supplies a Handler, it also reports whether the remind-later toggle
 * was on when OK was pressed. Both constructors go through populate, which loads the layout,
 * resolves both texts, shows or hides the extra controls and wires the buttons. show is routed
 * through showDialog, which passes a suppression flag to the shared AppListPrefs before the dialog
 * appears.
 */
package prompter.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sylefen.prompter.R;

public class MessageDialog extends Dialog
{
    private AppListPrefs controller;

    /**
     * The web-link button in populate is shown only when both actionUrl and linkUrl are non-null.
     */
    private String actionUrl = null;
    private String linkUrl = null;
    private Context ownerContext = null;

    public MessageDialog(Context context, Object titreRecu, Object texteRecu)
    {
        super(context);
        populate(context, titreRecu, texteRecu, null);
    }

    public MessageDialog(Context context, Object titreRecu, Object texteRecu, final Handler handleExterne)
    {
        super(context);
        populate(context, titreRecu, texteRecu, handleExterne);
    }


    private void populate(final Context context, Object titreRecu, Object texteRecu, final Handler handleExterne)
    {
        // The layout must be set first, because every findViewById call below looks up views from
        // it.
        setContentView(R.layout.displaymessage);
        ownerContext = context;
//Les deux arguments reçus peuvent être String ou Integer (référence vers strings.xml)
//************** Mise En Place Du TITRE
        if (titreRecu instanceof String)
            titreRecu = titreRecu.toString();
        else if (titreRecu instanceof Integer)
            titreRecu = ownerContext.getText((Integer) titreRecu).toString();
        else
            throw new IllegalArgumentException("titreRecu (String or Integer!)");
//************** Mise En Place Du corps
        if (texteRecu instanceof String)
            texteRecu = texteRecu.toString();
        else if (texteRecu instanceof Integer)
            texteRecu = ownerContext.getText((Integer) texteRecu).toString();
        else
            throw new IllegalArgumentException("texteRecu (String or Integer!)");

        setTitle((String) titreRecu);

        // showDialog uses this shared preferences helper, so it must be set before the dialog is
        // shown; both constructors do this.
        controller = AppListPrefs.getInstance(ownerContext);
//Afficher les deux éléments supplémentaires uniquement si on a un handler
        TextView forgetText = (TextView) findViewById(R.id.DisplaytextViewNoMore);
        ToggleButton cbRemindLater = (ToggleButton) findViewById(R.id.DisplaytoggleButtonRemindMeLater);
        // The no-more text and the remind-later toggle are shown only with a handler, because the
        // OK listener reads the toggle only in that case.
        int visibility = (handleExterne == null)?View.GONE:View.VISIBLE;

        forgetText.setVisibility(visibility);
        cbRemindLater.setVisibility(visibility);

        WebView wv = (WebView) findViewById(R.id.DisplaytextToDisplay);

        // The body is loaded as HTML, so markup in the string is rendered rather than shown as
        // plain text.
        wv.loadData((String) texteRecu, "text/html", null);

        //Si on a reçu un lien web
        if (actionUrl != null && linkUrl != null)
        {
            Button unBouton = (Button) findViewById(R.id.buttonURL);
            unBouton.setVisibility(View.VISIBLE);
            unBouton.setText(actionUrl);
            unBouton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(linkUrl));
                        context.startActivity(intent);
                }
            });
        }

//******************
// Bouton
//******************
        Button leBuOk = (Button) findViewById(R.id.buttonOK);

        leBuOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (handleExterne != null)
                {
                    // The toggle's state is read at click time, not when the dialog was built.
                    Boolean cbRemindLaterOn = ((ToggleButton) findViewById(R.id.DisplaytoggleButtonRemindMeLater)).isChecked();
                    Log.d("Prompteur", "*********************************Il y avait un handler => on lui envoie le message " + cbRemindLaterOn);

                    Message msg = new Message();

                    // The message code is 1 when the remind-later toggle is checked and 0
                    // otherwise.
                    msg.what = ( cbRemindLaterOn.booleanValue() ? 1 : 0);

                    handleExterne.sendMessage(msg);
                }

                // The dialog closes whether or not a handler was notified.
                dismiss();
            }
        });
    }

    @Override
    public void show()
    {
        // A plain show always passes TRUE as the suppression flag.
        showDialog(Boolean.TRUE);
    }

    public void showDialog(Boolean forgetIt)
    {
        controller.setSuppressed(forgetIt);
        super.show();
    }
}
