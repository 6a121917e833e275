/*
 * Rewrites an HTML fragment so its form controls show values from a model found in JSP scope
 * attributes. render walks the fragment once, or once per element when the model is a List, and
 * copies each matched input, textarea or select to the output either unchanged or with its name
 * prefixed and its value, checked mark, selected options or body filled from the model.
 * Per-control state is kept in instance fields that captureControl, detectFlavor, resetState,
 * readControlName and the edit methods set in that order, so one control must be fully edited
 * before the next. Radios, checkboxes and selects without values are expanded from
 * message-provider entries or a "<name>Source" list.
 */
package com.prirarix.jump.bp.channel.http.tags;

import com.prirarix.jump.bp.MessagesProvider;
import com.prirarix.jump.bp.channel.http.support.Utils;
import com.prirarix.jump.bp.channel.http.tags.el.ELUtils;
import com.prirarix.jump.bp.channel.http.tags.support.EscapeChars;
import com.prirarix.jump.bp.channel.http.tags.support.Util;
import com.prirarix.jump.bp.util.Conversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Modifies the attributes of various HTML tags (especially <code>input</code>,
 * <code>textarea</code>, <code>select</code> and <code>option</code>) based on
 * an object and its properties (as resolved by name).
 * <p>
 * This class is not thread safe.
 */
final class FormPopulator {
	/**
	 * Appended to a name to find its companion list: the source rows for the model, or the option
	 * values for a radio, checkbox or select.
	 */
	private final String sourceSuffix = "Source";

	private final String modelName;
	private final JspContext jspContext;
	/**
	 * The fragment whose controls are edited; it is scanned again on every replaceControls call.
	 */
	private final String html;
	
	/**
	 * Set per model element, e.g. "user[0]"; while it stays null, control names are left as
	 * written.
	 */
	private String namePrefix;
	/**
	 * The object that EL names are resolved against in evaluate: the whole model or one list
	 * element.
	 */
	private Object currentValue;
	/**
	 * Set when a '$'-named control in list mode receives the element index as its value; populate
	 * demands it for every element.
	 */
	private boolean indexFound;
	/**
	 * Markup of the control being edited; readControlName may rewrite its name attribute before
	 * the edit methods read it.
	 */
	private String currentControl;
	private String controlFlavor;
	private String controlName;
	/**
	 * Only set for inputs; resetState nulls it, so it stays null for selects and textareas.
	 */
	private String controlType;
	
	private static final Pattern NAME_PATTERN = attributePattern("name");
	private static final Pattern TYPE_PATTERN = attributePattern("type");
	private static final Pattern VALUE_PATTERN = attributePattern("value");
	
	/**
	 * Matches " name=value" with a space before the attribute and none around '='; the value is
	 * single-quoted, double-quoted or a bare run of letters, digits, '_', '-', '.' and ':', and
	 * group 1 keeps the quotes.
	 */
	private static final Pattern attributePattern(String name) {
		return Pattern.compile(" " + name + "=('[^']*'|\"[^\"]*\"|[-.:\\w]+)", Pattern.CASE_INSENSITIVE);
	}
	
	private static final Pattern SUPPORTED_TYPES_PATTERN = Pattern.compile(
			"(radio|checkbox|text|hidden|password)", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Recognises inputs, textareas whose body has no '<', and selects holding only option children
	 * with '<'-free bodies; any other markup, such as a select with optgroups, is copied through
	 * unchanged.
	 */
	private static final Pattern CONTROL_PATTERN = Pattern
			.compile(
					"(?:<(input) [^>]*>|<(textarea) [^>]*>\\s*[^<]*</textarea>|<(select)[^>]*>\\s*(?:<option[^>]*>[^<]*</option>\\s*)*</select>)",
					Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	/**
	 * Besides detecting the flavor, replaceAll with "$0" on this pattern is how attributes are
	 * inserted right after the tag name.
	 */
	private static final Pattern FLAVOR_PATTERN = Pattern.compile("<(input|select|option|textarea)",
		Pattern.CASE_INSENSITIVE);
	
	private static final Pattern CHECKED_PATTERN = Pattern.compile("( checked)", Pattern.CASE_INSENSITIVE);
	private static final Pattern SELECTED_PATTERN = Pattern.compile("( selected)", Pattern.CASE_INSENSITIVE);
	
	private static final Pattern INPUT_PATTERN = Pattern.compile("(?:<(input) [^>]*>)",
	    Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	// A one-character body is tried first, so that it does not run on into the next option. Other
	// attributes are passed over a character at a time, so that a value attribute after them is read.
	private static final Pattern OPTION_PATTERN = Pattern
			.compile(
					"<option(?: selected| value=('[^']*'|\"[^\"]*\"|[-.:\\w]+)|[^>])*\\s*>(?:\\s)*((?:\\S)|(?:\\S(?:.)*?\\S))?(?:\\s)*</option>",
					Pattern.CASE_INSENSITIVE);
	/**
	 * Matches a '>' and the '<'-free text up to the next '<'; in a textarea or a single option
	 * that span is the body.
	 */
	private static final Pattern BODY_PATTERN = Pattern.compile("\\s*>[^<]*<", Pattern.CASE_INSENSITIVE);

	private static final Logger LOG = LoggerFactory.getLogger(FormPopulator.class);
	
	FormPopulator(JspContext context, String aModelName, String aHtml) {
		jspContext = context;
		modelName = aModelName;
		html = aHtml;
	}

	String render() throws JspException {
		StringBuffer buf = new StringBuffer();
		long begin = System.currentTimeMillis();
		// modelName serves both to look up the model and as the prefix written into control names.
		populate(buf, modelName);
		if(LOG.isDebugEnabled()) {
			LOG.debug("populate spent: " + (System.currentTimeMillis() - begin) + " ms.");
		}
		return buf.toString();
	}
	
	private String concat(String... segs) {
		StringBuffer buf = new StringBuffer();
		for (String one : segs) {
			buf.append(one);
		}
		return buf.toString();
	}

	private void populate(StringBuffer buf, String name) throws JspException {
		// get the current object in a form that we can iterate over
		// (either using an index or not)
		Object model = null;
		if (modelName != null) {
			Object source = jspContext.findAttribute(concat(modelName, sourceSuffix));
			model = jspContext.findAttribute(modelName);
			// Without a model, the source list alone is rendered; when both are absent, nothing is
			// bound.
			if (model == null) {
				LOG.warn("no model found for name: " + modelName);
				model = source;
			}else if(source != null) {
				List result = new ArrayList((List) source);
				List<Map> models = (List<Map>) model;
				for(Map one : models) {
					for (Map.Entry entry : (Set<Map.Entry>)one.entrySet()) {
						if(((String)entry.getKey()).charAt(0)=='$') {
							int index = Integer.parseInt(entry.getValue().toString());
							result.set(index, one);
						}
					}
				}
				model = result;
			}
		}
		// Each element renders the whole fragment into buf again, so the output holds one copy of
		// the markup per element, with names prefixed "name[i]".
		if (model instanceof List) {
			int defaultIndex=0;
			for (Object oneElement : (List) model) {
				namePrefix = concat(name, "[", String.valueOf(defaultIndex), "]");
				currentValue = oneElement;
				indexFound = false;
				replaceControls(buf, defaultIndex);
				// An element whose copy had no '$'-named control lacking a value attribute fails
				// the render.
				if (!indexFound) {
					throw new IllegalStateException("required index field (named start with '$') for list data");
				}
				defaultIndex++;
			}
		}else{
			// A null model leaves namePrefix and currentValue null, so names stay as written and
			// evaluate gets a null base.
			if(model != null){
				namePrefix = name;
				currentValue = model;
			}
			replaceControls(buf, -1);
		}
	}

	private void replaceControls(StringBuffer buf, int defaultIndex) throws JspException {
		Matcher m = CONTROL_PATTERN.matcher(html);
		while (m.find()) {
			// appendReplacement treats '$' and '\' specially, which is why every control, edited
			// or not, is regex-escaped first.
			m.appendReplacement(buf, replaceControl(m, defaultIndex));
		}
		m.appendTail(buf);
	}

	/**
	 * Order matters: the flavor must be known before isSupportedType, and resetState clears the
	 * previous control's name and type.
	 */
	private String replaceControl(Matcher m, int defaultIndex) throws JspException {
		captureControl(m);
		detectFlavor();
		resetState();
		if (isSupportedType()) {
			return EscapeChars.forRegex(editNamedControl(defaultIndex));
		} else {
			// don't change the control if we don't support it
			return EscapeChars.forRegex(currentControl);
		}
	}

	private void captureControl(Matcher m) {
		currentControl = m.group(0);
		if (LOG.isTraceEnabled()) {
			LOG.trace("Found supported control: " + currentControl);
		}
	}

	private void detectFlavor() throws JspException {
		Matcher m = FLAVOR_PATTERN.matcher(currentControl);
		if (m.find()) {
			controlFlavor = m.group(1);
			if (LOG.isTraceEnabled()) {
				LOG.trace("Flavor of supported control: " + controlFlavor);
			}
		} else {
			throw new JspException("No flavor found for supported control.");
		}
	}

	private void resetState() {
		controlName = null;
		controlType = null;
	}

	/**
	 * Only inputs are filtered; a missing type attribute counts as text, and selects and textareas
	 * are always edited.
	 */
	private boolean isSupportedType() throws JspException {
		boolean supported = true;
		if (isInput()) {
			controlType = matchAttribute(TYPE_PATTERN, currentControl, true);
			if (controlType == null) {
				controlType = "text";
			}
			if (LOG.isTraceEnabled()) {
				LOG.trace("Type attr: " + controlType);
			}
			supported = Util.matches(SUPPORTED_TYPES_PATTERN, controlType);
		}
		return supported;
	}

	private String editNamedControl(int index) throws JspException {
		controlName = readControlName();
		if (LOG.isTraceEnabled()) {
			LOG.trace("Control name: '" + controlName + "'");
		}
		return editControl(index);
	}

	/**
	 * Text-like fields and textareas get the HTML-escaped text of the property, radios compare
	 * their value with that text, and checkboxes and selects compare against the property read as
	 * a list of strings.
	 */
	private String editControl(int index) throws JspException {
		String result = null;
		if (isInput()) {
			if (isTextField()) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Editing 'value' attr for text, password, or hidden field");
				}
				result = editValue(EscapeChars.forHTML(getText(controlName)), index);
			} else if (isRadio()) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Editing 'checked' attr for radio field");
				}
				result = editChecked(getText(controlName), index);
			} else if (isCheckbox()) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Editing 'checked' attr for checkbox field");
				}
				result = editChecked(getValueList(controlName), index);
			}
		} else if (isSelect()) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Editing 'selected' attr for option fields");
			}
			result = editSelect(getValueList(controlName));
		} else if (isTextarea()) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Editing tag body for textarea field");
			}
			result = editTextareaBody(EscapeChars.forHTML(getText(controlName)));
		} else {
			throw new AssertionError("Unexpected control flavor: " + controlFlavor);
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Edited control: '" + result + "'");
		}
		return result;
	}

	private boolean isInput() {
		return controlFlavor.equalsIgnoreCase("input");
	}
	
	private boolean isSelect() {
		return controlFlavor.equalsIgnoreCase("select");
	}

	private boolean isTextarea() {
		return controlFlavor.equalsIgnoreCase("textarea");
	}

	private boolean isTextField() {
		boolean result = false;
		if (controlType.equalsIgnoreCase("text") || controlType.equalsIgnoreCase("password")
				|| controlType.equalsIgnoreCase("hidden")) {
			result = true;
		}
		return result;
	}

	private boolean isRadio() {
		return controlType.equalsIgnoreCase("radio");
	}

	private boolean isCheckbox() {
		return controlType.equalsIgnoreCase("checkbox");
	}

	private String readControlName() throws JspException {
		String name = null;
		Matcher m = NAME_PATTERN.matcher(currentControl);
		if (m.find()) {
			name = Util.removeQuotes(m.group(1));
			// Names lacking the prefix are rewritten in the control to "prefix.name", while the
			// lookup stays relative. For example, prefix "user[0]" and name "age" give
			// name="user[0].age" and a lookup of "age". Names that already carry the prefix, whole
			// or followed by a dot, have it and one leading dot stripped.
			if(namePrefix != null){
				if(!name.equals(namePrefix) && !name.startsWith(namePrefix + ".")){
					// quoteReplacement keeps a '$' in names such as "$idx" from being read as a
					// group reference.
					currentControl = m.replaceAll(Matcher.quoteReplacement(concat(" name=\"", namePrefix, ".", name, "\"")));
				} else {
					name = name.substring(namePrefix.length());
					if(name.startsWith(".")){
						name = name.substring(1);
					}
				}
			}
		} else {
			throw new JspException("Cannot prepopulate, since does not contain expected attribute: "
					+ currentControl + " using Pattern " + NAME_PATTERN);
		}
		return name;
	}

	/**
	 * With optional set, a missing attribute yields null instead of a JspException; quotes around
	 * the value are removed.
	 */
	private String matchAttribute(Pattern p, String tag, boolean optional) throws JspException {
		String value = null;
		Matcher m = p.matcher(tag);
		if (m.find()) {
			value = Util.removeQuotes(m.group(1));
		} else if (!optional) {
			throw new JspException("Cannot prepopulate, since does not contain expected attribute: "
					+ tag + " using Pattern " + p);
		}
		return value;
	}

	/**
	 * An existing value attribute is overwritten; otherwise one is inserted after "<input". In
	 * list mode a '$'-named control gets the element index instead, e.g. <input name="$idx"> in
	 * element 2 of model "user" becomes <input value="2" name="user[2].$idx">.
	 */
	private String editValue(String value, int index) {
		String edited = null;
		String target = buildValueAttribute(value);
		Matcher m = VALUE_PATTERN.matcher(currentControl);
		if (m.find()) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Replacing value attribute using target : '" + target + "'");
			}
			edited = m.replaceAll(target);
		} else {
			if (controlName.charAt(0)== '$' && index >= 0) {
				indexFound = true;
				edited = addAttribute(concat(" value=\"", String.valueOf(index), "\""), currentControl);
			} else {
				edited = addAttribute(target, currentControl);
			}
		}
		return edited;
	}
	
	/**
	 * Escaped for regex because the result is used as a replaceAll replacement, where '$' and '\'
	 * are special.
	 */
	private String buildValueAttribute(String value) {
		String target = concat(" value=\"", value, "\"");
		return EscapeChars.forRegex(target);
	}

	/**
	 * Inserts target after the tag name; target is part of a replacement string, so it must
	 * already be regex-safe. The parameter hides the field of the same name.
	 */
	private String addAttribute(String target, String currentControl) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Adding attribute, with target :" + target);
		}
		return FLAVOR_PATTERN.matcher(currentControl).replaceAll(concat("$0", target));
	}
	/**
	 * Entries map option value to label. Message-provider values for the control name come first;
	 * when they are absent or empty, the "<name>Source" property is read as a list and each item
	 * becomes its own label, in HashMap iteration order rather than list order.
	 */
	private Map<Object, String> getOptionValues() throws JspException {
		MessagesProvider msgs = Utils.getMessageProvider(getRequest());
		Map values = null;
		if(msgs != null) {
			values = msgs.getValues(controlName, RequestContextUtils.getLocale(getRequest()));
		}
		if(values == null || values.isEmpty()) {
			values = new HashMap<Object, String>();
			Collection<String> optionValues = getValueList(concat(controlName, sourceSuffix));
			if(optionValues != null) {
				for(String entry : optionValues) {
					values.put(entry, entry);
				}
			} else {
				return values;
			}
		}
		
		return values;
	}
	/**
	 * The JspContext must be a PageContext, or the cast throws ClassCastException.
	 */
	private HttpServletRequest getRequest() {
		return (HttpServletRequest)((PageContext)jspContext).getRequest();
	}
	/**
	 * A radio or checkbox without a value attribute becomes either the index control (list mode,
	 * '$' name) or one copy per option entry, each followed by its escaped label, e.g. {m:Male,
	 * f:Female} gives <input value="m" ...>Male<input value="f" ...>Female. With no entries the
	 * control is kept and, its value being null, ends up unchecked.
	 */
	private String editChecked(Object autofill, int index) throws JspException {
		String control = currentControl;
		String value = matchAttribute(VALUE_PATTERN, control, true);
		boolean isMulti = false;
		if (value == null) {
			if (controlName.charAt(0)== '$' && index >= 0) {// index
				indexFound = true;
				control = addAttribute(concat(" value=\"", String.valueOf(index), "\""), control);
				value = String.valueOf(index);
				
			} else { // from values
				Map values = getOptionValues();
				StringBuffer buff = new StringBuffer();
				if(values != null && values.size() > 0){
					for (Map.Entry entry : (Set<Map.Entry>)values.entrySet()) {
						buff.append(addAttribute(buildValueAttribute(EscapeChars.forHTML(toText(entry.getKey()))), control));
						buff.append(EscapeChars.forHTML(toText(entry.getValue())));
					}
					control = buff.toString();
					// Each expanded input, even a single one, is checked against autofill
					// separately.
					isMulti = true;
				}
			}
		}
		if(isMulti){
			Matcher matcher = INPUT_PATTERN.matcher(control);
			while(matcher.find()){
				String input = matcher.group(0);
				// The matcher walks the expanded markup as it was before these edits, so each
				// generated input is visited once.
				control = control.replace(input, applyChecked(matchAttribute(VALUE_PATTERN, input, true), autofill, input));
			}
		}else{
			control = applyChecked(value, autofill, control);
		}
		
		return control;
	}
	/**
	 * Adds " checked" after the tag name when the value matches and the mark is absent; otherwise
	 * removes every " checked" occurrence.
	 */
	private String applyChecked(Object value, Object autofill, String control) throws JspException {
		Matcher matcher = CHECKED_PATTERN.matcher(control);
		if(valueMatches(value, autofill)){
			if (!matcher.find()) {
				control = addAttribute(" checked", control);
			}
		} else {
			if (matcher.find()) {
				control = matcher.replaceAll("");
			}
		}
		return control;
	}
	
	/**
	 * A String autofill comes from radios and a Collection from checkboxes; both are also compared
	 * in HTML-escaped form, since values this class writes into markup are escaped. Null on either
	 * side never matches.
	 */
	private boolean valueMatches(Object control, Object autofill){
		if (autofill == null || control == null) return false;
		if(autofill instanceof String){
			return control.equals(autofill) || control.equals(EscapeChars.forHTML((String) autofill));
		}else{
			return ((Collection)autofill).contains(control) || containsEscaped((Collection)autofill, control);
		}
	}

	/**
	 * Compares text with each non-null element after converting it to text and HTML-escaping it.
	 */
	private boolean containsEscaped(Collection values, Object text) {
		for (Object value : values) {
			if (value != null && text.equals(EscapeChars.forHTML(toText(value)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The textarea's whole body, along with any whitespace just before the '>', is replaced by the
	 * escaped text.
	 */
	private String editTextareaBody(String newBody) {
		String edited = null;
		Matcher m = BODY_PATTERN.matcher(currentControl);
		if (m.find()) {
			edited = m.replaceAll(buildBodyReplacement(newBody));
		}
		return edited;
	}

	private String buildBodyReplacement(String newBody) {
		return EscapeChars.forRegex(concat(">", newBody, "<"));
	}

	/**
	 * A select with no option is first filled from getOptionValues: a blank option inserted after
	 * the opening tag serves as template, and each entry becomes a copy whose value is the escaped
	 * key and whose body is the escaped label. With no entries the select stays as written. Then
	 * each option is marked or unmarked by its value, or by its body when it has none.
	 */
	private String editSelect(Collection<String> selectedValues) throws JspException {
		String edited = currentControl;
		if(!OPTION_PATTERN.matcher(edited).find()){
			int start = edited.indexOf('>');
			String withOption = concat(edited.substring(0, start + 1), "<option></option>" , edited.substring(start + 1));
			Matcher m = OPTION_PATTERN.matcher(withOption);
			// This find succeeds because "<option></option>" was just inserted.
			m.find();
			String option = m.group(0);
			Map optionValues = getOptionValues();
			StringBuffer buff = new StringBuffer();
			if(optionValues != null && optionValues.size() > 0){
				for (Map.Entry entry : (Set<Map.Entry>)optionValues.entrySet()) {
					String newOption = addAttribute(buildValueAttribute(EscapeChars.forHTML(toText(entry.getKey()))), option);
					Matcher tmp = BODY_PATTERN.matcher(newOption);
					tmp.find();
					newOption = tmp.replaceAll(buildBodyReplacement(EscapeChars.forHTML(toText(entry.getValue()))));
					buff.append(newOption);
				}
				// quoteReplacement keeps any '$' or '\' in the built options literal.
				edited = m.replaceAll(Matcher.quoteReplacement(buff.toString()));
			}
		}
		
		Matcher m = OPTION_PATTERN.matcher(edited);
		while (m.find()) {
			String option = m.group(0);
			if (LOG.isTraceEnabled()) {
				LOG.trace("Found option :" + option);
			}
			Matcher selected = SELECTED_PATTERN.matcher(option);
			String optionValue = readOptionValue(m);
			if (LOG.isTraceEnabled()) {
				LOG.trace("Value attr: " + optionValue);
			}
			if (selectedValues.contains(optionValue) || (optionValue != null && containsEscaped(selectedValues, optionValue))) {
				option = markSelected(selected, option);
				// String.replace swaps every identical copy of the option's text, while m keeps
				// scanning the string it was created on.
				edited = edited.replace(m.group(0), option);
			} else {
				option = unmarkSelected(selected, option);
				edited = edited.replace(m.group(0), option);
			}
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Edited select tag: " + edited);
		}
		return edited;
	}

	private String markSelected(Matcher selected, String option) {
		String edited = option;
		if (selected.find()) {
			// already marked selected
		} else {
			edited = FLAVOR_PATTERN.matcher(option).replaceAll(concat("$0", " selected"));
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Edited option: " + edited);
		}
		return edited;
	}

	private String unmarkSelected(Matcher selected, String option) {
		String edited = option;
		if (selected.find()) {
			edited = selected.replaceAll("");
		} else {
			// already marked unselected
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("Edited option: " + edited);
		}
		return edited;
	}

	/**
	 * A value attribute with non-blank text wins, e.g. <option value="a">Apple</option> gives "a"
	 * and <option>Apple</option> gives "Apple"; value="" also wins, since the captured group
	 * includes the quotes.
	 */
	private String readOptionValue(Matcher optionMatcher) {
		String valueAttribute = optionMatcher.group(1);
		String body = optionMatcher.group(2);
		return StringUtils.hasText(valueAttribute) ? Util.removeQuotes(valueAttribute) : body;
	}

	/**
	 * Null becomes an empty string; anything else goes through the default Conversion to String.
	 */
	private String toText(Object object) {
		if(object == null) return "";
		return (String) Conversion.DEFAULT.convert(object, String.class);
	}

	private String getText(String identifier) throws JspException {
		return toText(evaluate(identifier));
	}

	/**
	 * Null gives an empty list, a Collection or an Object[] gives each element as text, and any
	 * other value gives one entry. The result is read-only.
	 */
	private Collection<String> getValueList(String identifier) throws JspException {
		Collection<String> values = new ArrayList<String>();
		Object result = evaluate(identifier);
		if (result instanceof Collection || result instanceof Object[]) {
			for (Object value : result instanceof Object[] ? Arrays.asList((Object[]) result) : (Collection) result) {
				values.add(toText(value));
			}
		} else if (result != null) {
			values.add(toText(result));
		}
		return Collections.unmodifiableCollection(values);
	}

	/**
	 * Names are resolved through ELUtils against currentValue, so they are relative to the model
	 * or the current list element.
	 */
	private Object evaluate(String identifier) {
		return ELUtils.get(identifier, currentValue, jspContext);
	}
}
