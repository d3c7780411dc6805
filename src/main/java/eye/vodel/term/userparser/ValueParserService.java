package eye.vodel.term.userparser;

import eye.prop.FredProp;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.DataEntryException;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.ClassifyCode;
import eye.vodel.term.ClassifyService;
import eye.vodel.term.Ops;
import eye.vodel.term.TermInfo;
import eye.vodel.term.TermSuggestor;
import eye.vodel.term.TermVodel;
import eye.vodel.term.UserParseException;
import eye.vodel.term.ValueTermVodel;

import java.util.List;

public class ValueParserService extends EyeService {
    /**
     * Parses potentially known classify terms and returns a CLASSIFY TermVodel if it is one. Returns null otherwise.
     */
    public static  TermVodel checkForClassify(String term) {

        List<ClassifyCode> codes = ClassifyService.get().parse(term, false);
        if (ListUtil.hasContent(codes)) {
            // If this is a match for a classify, convert it to the correct term. It will include one vodel for each code.
            TermVodel vodel = new TermVodel();
            vodel.op = Ops.CLASSIFY;
            for (ClassifyCode code : codes) {

                ValueTermVodel vv = new ValueTermVodel();
                vv.codedFormatter = Ops.CLASSIFY;
                vv.setValue(code, true);
                vodel.add(vv);
            }
            return vodel;
        }
        return null;
    }

    public static ValueParserService get(){
        return ServiceUtil.requireService(ValueParserService.class);
    }



    /**
     * Parses a term into a value, by the op type for dates and otherwise by pattern. Returns null if nothing matches.
     */
    public static Object parse(String term, OpType opType){

        // A date op always goes to the date parser, before any pattern below is tried.
        if (opType == OpType.dateOp){

            return DateUtil.parseUserDate(term);
        }

        // cheap checks first
        if (TermInfo.bool.matches(term)){
            return Boolean.parseBoolean(term);
        }
        if(TermInfo.percent.matches(term)){
            // Drops the trailing percent sign and any thousands separators, so "1,250%" becomes
            // 1250 / 100 = 12.5.
            return Double.parseDouble(term.substring(0,term.length()-1).replace(",", ""))/100;
        }
        if (TermInfo.basePoints.matches(term)){
           return Double.parseDouble(term.substring(0,term.length()-2).replace(",", ""))/10000;
        }      
        if (TermInfo.number.matches(term)){

            // A failure here throws rather than returning null, so the prop, date and link checks
            // below are never reached for number-shaped text.
            try {
                return (double) NumberUtil.parseWithUnits(term);
            } catch (NumberFormatException e) {
                Log.warning(e);
                throw new UserParseException(term + " cannot be parsed as a number");
            }
        }

        if (TermInfo.prop.matches(term)) {
            Prop prop = PropLookupService.get().guessProp(term);
            if (prop!=null){
                // A retired prop whose replacement starts with "#" is only reported and still
                // returned. Otherwise its replacement is returned when it can be found. If it
                // cannot, the retired prop is returned after an admin report.
                if (prop.isRetired() && prop.replacedWith != null){
                    if (prop.replacedWith.startsWith("#")){
                        ServiceEnv.report(prop.getName() +" was retired due to change in " + prop.replacedWith.substring(1));
                    } else {
                        Prop newProp = PropLookupService.get().getProp(prop.replacedWith);
                        if (newProp != null)
                            return newProp;
                        else
                            ServiceEnv.adminReport(prop.replacedWith + " should be a known prop, as it's listed as the replacement for " + prop);
                    }
                }
                return prop;
            }
            else if (PropLookupService.get().getThisEntity().allProps.getMap().size() == 0){
                // No props loaded at all means the lookup itself is broken
                Log.warning("No properties loaded");
                throw new DataEntryException("Sorry, we had a problem. Can you restart me?");
            }

        } else if (TermInfo.date.matches(term)) {

            try{
                return DateUtil.parseUserDate(term);
            } catch (Exception e){
                throw new DataEntryException(term + " cannot be parsed as a valid date:" + e.getMessage());
            }
        } else if (term.startsWith("https://www.quandl.com")){
            // we allow raw quandl permalinks
            Prop prop = PropLookupService.get().getQuandlFromPermalink(term);
            if (prop!=null)
                return prop;
            else
                throw new DataEntryException("Could not parse the quandl code you provided");

        } else if (term.startsWith("https://fred.stlouisfed.org/series/")||term.startsWith("https://alfred.stlouisfed.org")) {

            // we allow raw fred permalinks as well
            Prop prop = FredProp.getFromPermalink(term);
            if (prop != null)
                return prop;
            else
                throw new DataEntryException("Could not parse the quandl code you provided");
        }

        return null;
    }

    @Override
    protected void init() {

    }

    /**
     * Tried last by parseValue. Only an exact name match, ignoring case, wins outright here. A
     * loose guess from guessProp is not used.
     */
    public Object hailMaryParse(TermVodel vodel, String term, boolean mayGuess){
        // an exact prop name match wins
        Prop prop = PropLookupService.get().guessProp(term);
        if (prop != null && prop.getName().equalsIgnoreCase(term)) {
            return prop;
        }
        // Text starting with ":" skips suggestions, classify codes and phrase lookup entirely.
        if (term.startsWith(":")) {

            return null;

        } else if (mayGuess) {

            // The classify hook is emptied so the suggestor offers no classify entries. Classify
            // codes are checked after the suggestion step instead.
            TermSuggestor suggestor = new TermSuggestor(term, vodel, 1) {
                @Override
                protected void addClassify(String term) {
                }
            };

            List results = suggestor;
            if (results.size() > 0) {
                Object o = results.get(0);

                if (o instanceof String) {
                    // A suggestion given as text is parsed again as a full value.
                    return parseValue(vodel, (String) o);
                } else {
                    return o;
                }
            }

        }

        //  Check for known classify terms
        TermVodel classifyTerm = checkForClassify(term);
        if (classifyTerm != null) {
            return classifyTerm;
        }

        // If the term may be a prop, look it up by phrase.
        if (PropLookupService.maybeProp(term)) {
            Prop allowedProp = PropLookupService.get().getByPhrase(term);
            if (allowedProp != null)
                return allowedProp;
        }

        return null;
    }


    /**
     * Converts a String to a Term Value
     *
     * @param term The text to parse
     * @return the parsed value, or null if the text is empty, "null" or not understood
     */
    public Object parseValue(TermVodel vodel, String term) {
        // The term must not be null. Empty text and the literal word "null" both mean no value.
        if (term.length() == 0 || term.equals("null"))
            return null;

        // String-returning ops keep the raw text, so numbers and dates are never converted for
        // them.
        if (vodel.op.getReturnType() == OpType.stringOp)
            return term;

        Object out = parse(term, vodel.op.opType);
        if (out != null)
            return out;

        // A variable name only counts when the environment holds a term under it. Any other object
        // falls through to the guessing step.
        if (TermInfo.var.matches(term)) {
            Vodel vv = Env.get(term);
            if (vv instanceof TermVodel)
                return (TermVodel) vv;
        }

        return ValueParserService.get().hailMaryParse(vodel, term, true);

    }
}
