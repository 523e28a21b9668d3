/*
 * Reads a UTF-8 table of key/value labels into a static Hashtable and looks labels up in it. When
 * a label has no entry, the label itself is returned.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class Labels
{

    public Labels()
    {
    }

    // Each entry is a key, a separator between spaces, and a quoted value.
    public static void load(InputStream is)
    {
        table = new Hashtable();
        try
        {
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            int ch;
            do
            {
                StringBuffer key = new StringBuffer();
                StringBuffer value = new StringBuffer();
                int b;
                // Each loop also consumes the character that ends it. For key = "Open", the key
                // stops at its space, the first skip eats the =, the single read eats the
                // following space and the second skip eats the opening quote. Line breaks are
                // dropped from keys and values, so entries can sit one per line.
                while((b = isr.read()) != 32 && b != -1) 
                    if(b != 13 && b != 10)
                        key.append((char)b);
                while((b = isr.read()) == 32 && b != -1) ;
                isr.read();
                while((b = isr.read()) == 32 && b != -1) ;
                while((ch = isr.read()) != 34 && ch != -1) 
                    if(ch != 13 && ch != 10)
                        value.append((char)ch);
                table.put(key.toString(), value.toString());
            } while(ch != -1);
            isr.close();
        }
        catch(UnsupportedEncodingException e) { }
        catch(IOException e) { }
        catch(NullPointerException e) { }
        return;
    }

    public static String translate(String label)
    {
        String result = (String)table.get(label);
        return result != null ? result : label;
    }

    private static Hashtable table;
}
