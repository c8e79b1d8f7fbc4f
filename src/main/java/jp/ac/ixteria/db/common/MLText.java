package jp.ac.ixteria.db.common;

import java.io.Serializable;

/**
 * Multi-lingual display text management class.
 * In this class, ML stands for Multi-lingual ( and not for "machine language").
 */
public class MLText implements Serializable {

    /**
     * ML language enumerator specifier.
     */
    public enum ML { JA, EN, Primary, Secondary } ;
    /**
     * Aliases that allow get(JA) without the enum prefix.
     */
    public static ML JA = ML.JA, EN = ML.EN, Primary = ML.Primary, Secondary = ML.Secondary ;
    /**
     * Language human readable name.
     * @param lang ML enum language variable value.
     * @return a MLText instance which contains name in each pre-defined languages.
     */
    public static MLText getHumanReadableName (ML lang)
    {
	switch(lang) {
	case JA:
	    return new MLText("日本語","Japanese");
	case EN:
	    return new MLText("英語","English");
	default:
	    return new MLText("(none)");
	}
    }
    
    /**
     * Primary language to be displayed/printed
     */
    private static ML primaryLanguage = ML.JA ;
    /**
     * Primary language to be displayed/printed
     * @return ML value of the current primary language.
     */
    public static ML getPrimaryLanguage (){ return primaryLanguage ; }
    /**
     * Primary language to be displayed/printed
     * @param lang ML value of the new primary language.
     * */
    public static void setPrimaryLanguage (ML lang){ primaryLanguage = lang ; }
    
    private CharSequence cs_ja ;
    private CharSequence cs_en ;

    /**
     * Constructor.
     */
    public MLText() { this("",""); }
    /**
     * Constructor.
     * @param ja Japanese display text.
     * @param en English display text.
     */
    public MLText(CharSequence ja, CharSequence en){
	cs_ja = ja ;
	cs_en = en ;
    }
    /**
     * Constructor.
     * @param ja display text used for both Japanese and English.
     */
    public MLText(CharSequence ja){
	this(ja, ja);
    }

    /**
     * Constructor.
     * @param mlts MLText instances to be concatenated per language.
     */
    public MLText (MLText... mlts) {
	// The builders are stored before appending, so this text holds them. For example, ("a","A")
	// and ("b","B") give "ab" and "AB". Null parts are skipped; a null element throws.
	StringBuilder sb_ja = new StringBuilder();
	StringBuilder sb_en = new StringBuilder();
	cs_ja = sb_ja ;
	cs_en = sb_en ;
	for(MLText m : mlts) {
	    if (m.cs_ja != null)
		sb_ja.append(m.get(JA));
	    if (m.cs_en != null)
		sb_en.append(m.get(EN));
	}
    }

    /**
     * Is valid?
     * @return boolean result.
     */
    public boolean isValid(){
	// Valid when either language has text.
	return TextUtility.textIsValid(cs_ja) || TextUtility.textIsValid(cs_en) ;
    }
    /**
     * Is two languages equivalent?
     * @return boolean result.
     */
    public boolean isEquivalent(ML l1, ML l2){
	// Compares after fallback, so a text whose English is null is equivalent in JA and EN.
	return get(l1).equals(get(l2));
    }

    /**
     * Is both languages equivalent?
     * @return boolean result.
     */
    public boolean isMonolingual ()
    {
	return get(JA).equals(get(EN));
    }
    
    /**
     * get display string.
     * @param lang ML language specifier.
     * @return String to be displayed.
     */
    public String get(ML lang){
	switch(lang){
	case EN:
	    // English falls back to Japanese, and Japanese falls back to English. Both null gives "".
	    if(cs_en != null)
		return cs_en.toString();
	    else if(cs_ja != null)
		return cs_ja.toString();
	    else
		return "";
	// Resolves through the static setting, which is shared by all instances and should be JA or
	// EN.
	case Primary:
	    return get(primaryLanguage);
	case Secondary:
	    // Any primary other than JA makes Japanese the secondary.
	    return get(primaryLanguage == ML.JA ? ML.EN : ML.JA);
	default:
	    if(cs_ja != null)
		return cs_ja.toString();
	    else if(cs_en != null)
		return cs_en.toString();
	    else
		return "";
	}
    }

    /**
     * get display string in primary language.
     * @return String to be displayed.
     */
    public String get() { return get(primaryLanguage); }
    
    /**
     * get display string in primary language.
     * @return String to be displayed.
     */
    @Override
    public String toString(){
	return get();
    }
}
