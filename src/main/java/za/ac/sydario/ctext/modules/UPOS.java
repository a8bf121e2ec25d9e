/*
 * Universal part-of-speech tagger that reuses PoSTagger, pointing it at the "upos" model directory
 * and answering name queries from CoreTechnology.UPOS.
 */
package za.ac.sydario.ctext.modules;

import java.util.Locale;

import za.ac.sydario.ctext.utils.CoreTechnology;

public class UPOS extends PoSTagger 
{
	public UPOS()
	{
		models_dir = "upos";
	}
	
	@Override
	public String getStandardName()
	{
		return CoreTechnology.UPOS.getFullName();
	}
	
	@Override 
	public String getShortName()
	{
		return CoreTechnology.UPOS.getAbbreviation();
	}
	
	@Override 
	public boolean isVariantName(String variant)
	{
		// Trimming and lowercasing with a fixed English locale makes matching ignore case and
		// padding whatever the default locale is, so " UPOS " is accepted; a null variant throws
		// here.
		String value = variant.trim().toLowerCase(Locale.ENGLISH);
		switch(value)
		{
		case "8":
		case "upos":
		case "universal pos tagger":
		case "universal part of speech": return true;
		default : return false;
		}
	}
}
