/*
 * Builds case-insensitive regex rewrites that turn OCR misreads in supplier_site address text into
 * canonical forms such as SAN FCO, DE DOS RIOS, SERVICIO CIVIL, 150 NORTE and ESCAZU. The map is a
 * LinkedHashMap, so its iteration order matches the order of the put calls. Within each group, the
 * specific misreads are added before the broad rules, and the punctuation-to-space rule is added
 * last.
 */
package com.dorsadex.nlp.uima.preprocessor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class FixSupplierSiteOcrErrorsPreprocessor extends BaseRegexPreprocessor {

	/*
	 * Regexp replacements fixing OCR errors in supplier_site values.
	 * 
	 * Be very careful evaluating their effect to other schemas!
	 */
	@Override
	protected Map<String, String> getRegexpReplacement() {
		final Map<String, String> replacements = new LinkedHashMap<>();
		
			replacements.put("(?i)SÑFÍFCO", "SAN FCO");
			replacements.put("(?i)SALI ECO", "SAN FCO");
			replacements.put("(?i)SA N FCO", "SAN FCO");
			replacements.put("(?i)SAM ECO", "SAN FCO");
			replacements.put("(?i)SANFCO", "SAN FCO");
			replacements.put("(?i)SW ECO", "SAN FCO");
			replacements.put("(?i)S/IFFFCO", "SAN FCO");
			replacements.put("(?i)SAFÍFCO", "SAN FCO");
			replacements.put("(?i)SMECO", "SAN FCO");
			replacements.put("(?i)SAJVFCQ", "SAN FCO");
			replacements.put("(?i)SAN ICO", "SAN FCO");
			// The bare ECO rule follows the SAN-specific rules. Placed earlier, it would turn SALI
			// ECO into SALI FCO, which the SALI ECO rule no longer matches.
			replacements.put("(?i)ECO", "FCO");
			
			replacements.put("(?i)DE COSMOS", "DE DOS RIOS");
			replacements.put("(?i)DEDOS RIOS", "DE DOS RIOS");
			replacements.put("(?i)OEOOS RIOS", "DE DOS RIOS");
			replacements.put("(?i)DEDOS RFOS", "DE DOS RIOS");
			replacements.put("(?i)DE DOS RL", "DE DOS RIOS");
			// The lookahead stops this rule from firing on an already correct DE DOS RIOS, which
			// would otherwise grow into DE DOS RIOSOS.
			replacements.put("(?i)DE DOS RI(?!OS)", "DE DOS RIOS");
			replacements.put("(?i)BE DOS RÍOS", "DE DOS RIOS");
			replacements.put("(?i)DEDOS RÍOS", "DE DOS RIOS");
			replacements.put("(?i)DE -DOS RÍOS", "DE DOS RIOS");
			replacements.put("(?i)OE DOS RIOS", "DE DOS RIOS");
			replacements.put("(?i)OJEOOS RÍOS", "DE DOS RIOS");
			// Accented RÍOS is folded only after the rules that spell it with Í, because those
			// patterns would stop matching once the accent is gone.
			replacements.put("(?i)RÍOS", "RIOS");
			
			replacements.put("(?i)C/V/L", "CIVIL");
			replacements.put("(?i)SERVICIO CAUL", "SERVICIO CIVIL");
			replacements.put("(?i)SERVICIO CAM", "SERVICIO CIVIL");
			replacements.put("(?i)SERVICIO CML", "SERVICIO CIVIL");
			replacements.put("(?i)SERWGIQ CAFÍL", "SERVICIO CIVIL");
			replacements.put("(?i)SERVICIO CAFLT", "SERVICIO CIVIL");
			replacements.put("(?i)SERVICIO OVA", "SERVICIO CIVIL");
			replacements.put("(?i)SERX/FCFO CM\\.?", "SERVICIO CIVIL");
			replacements.put("(?i)SERVICIO OVIL", "SERVICIO CIVIL");
			replacements.put("(?i)SERVICIO CFVÍL", "SERVICIO CIVIL");
			replacements.put("(?i)SERVÍGSO €M\\.?", "SERVICIO CIVIL");
			// The lookahead keeps this rule from consuming the start of CMC or CMS, so the later
			// CMC and CMS rules still see the whole token.
			replacements.put("(?i)SERVICIO CM(?![CS])", "SERVICIO CIVIL");
			replacements.put("(?i)SERVICIO CAM\\.?", "SERVICIO CIVIL");
			replacements.put("(?i)SERVICIO CFVIÍ", "SERVICIO CIVIL");
			replacements.put("(?i)SERWCÍG CFIFFL", "SERVICIO CIVIL");
			replacements.put("(?i)SEÑWC-IO CAM\\.?", "SERVICIO CIVIL");
			replacements.put("(?i)SERVICIO C/W\\.?", "SERVICIO CIVIL");
			replacements.put("(?i)SERVICIO CJVFI", "SERVICIO CIVIL");
			replacements.put("(?i)SERVFCÍO GÑFIÑL", "SERVICIO CIVIL");
			replacements.put("(?i)SERVICIO CMC", "SERVICIO CIVIL");
			replacements.put("(?i)SERVICIO CMS\\.?", "SERVICIO CIVIL");
			
			// The replacement ends in a space, which keeps whatever follows apart: ÑOR TEX becomes
			// NORTE X.
			replacements.put("(?i)ÑOR TE", "NORTE ");
			replacements.put("(?i)ISO NORTE", "150 NORTE");
			replacements.put("(?i)FS« NORTE", "150 NORTE");
			replacements.put("(?i)TS0 NORTE", "150 NORTE");
			replacements.put("(?i)T5Q NORTE", "150 NORTE");
			replacements.put("(?i)15« NORTE", "150 NORTE");
			replacements.put("(?i)ÍSÍ« NORTE", "150 NORTE");
			replacements.put("(?i)15» NORTE", "150 NORTE");
			replacements.put("(?i)«0 NORTE", "150 NORTE");
			replacements.put("(?i)Í5»T NORTE", "150 NORTE");
			replacements.put("(?i)Í50 NORTE", "150 NORTE");
			replacements.put("(?i)15$ NORTE", "150 NORTE");
			replacements.put("(?i)15Í\\) NORTE", "150 NORTE");
			replacements.put("(?i)F5Ü NORTE", "150 NORTE");
			replacements.put("(?i)TS& NORTE", "150 NORTE");
			replacements.put("(?i)TST> NORTE", "150 NORTE");
			replacements.put("(?i)F SIL NORTE", "150 NORTE");
			
			replacements.put("(?i)ESCAZI\\)", "ESCAZU");
			replacements.put("(?i)ESCAZÚ", "ESCAZU");
			
			replacements.put("(?i)ANA[,\\.]", "ANA ");

			replacements.put("(?i)SAN JOSÉ", "SAN JOSE");
	
			replacements.put("(?i)FORUM 11", "FORUM II");
			// FORUM 11 is rewritten first, so FORUM 11, becomes FORUM II, and then FORUM II
			// followed by a space.
			replacements.put("(?i)FORUM II[,\\.]", "FORUM II ");
	
			replacements.put("(?i)EDIFICIO D[,\\.]", "EDIFICIO D "); 
	
			replacements.put("(?i)3ER PISO", "TERCER PISO");
			
			//separation is a messy job, treat usual cases here
			replacements.put("[,\\.]", " ");
			
			
		// The comma-and-period rule is added last, so earlier patterns that name a dot or comma,
		// such as CM\.? or FORUM II[,.], still see that character.
		return replacements;
	}

	@Override
	protected Collection<String> getRegexpReplacements() {
		return null;
	}

}
