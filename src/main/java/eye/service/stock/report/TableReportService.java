/*
 * Turns strategy results held in time tables and position tables into HTML reports and saves them
 * to disk. createTimeReport runs a fixed chain of stories. The worst-month story reads the model
 * once, and the best, summary and percentile monthly stories reuse its computed data. The yearly,
 * trailing-yearly and daily stories then follow, and position sections are added only when a
 * position table is given. The last daily story and summary monthly story are kept in public
 * fields so callers can read their figures after the HTML is built. The remaining methods build
 * highlight tables, compare trade tables from saved records, compute alpha and write reports under
 * dir.
 */
package eye.service.stock.report;

import eye.EyeConstants;
import eye.client.yaml.TimeTableModel;
import eye.page.stock.FilterPage;
import eye.page.stock.StrackPage;
import eye.page.stock.StrackSummaryVodel;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.swing.SwingRenderingService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.transfer.HtmlRepresenter;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.page.Env;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/** Given a strategy run, during a long period of time, produce a formatted table report. */
public class TableReportService extends EyeService {

    /**
     * init sets this directory. saveTimeReport reads it without calling init, so init must have
     * run before a save.
     */
    public String dir;
    /**
     * Both stories are reset to null at the start of createTimeReport and set only if that run
     * gets far enough. An early return leaves them null.
     */
    public DailyStory timeReportGeoStory;
    public SummaryMonthlyStory timeReportSummaryStory;

    public TableReportService() {
        this.globalService = false;
    }
    
    /**
     * The interest result is treated as a growth factor and turned into a percent. For example,
     * 1.05 becomes (1.05 - 1) * 100 = 5.0.
     */
    public static double calcRiskFreeInterest(Date start, Date end) {
        double rf = FinanceUtil.calcInterest(start, end);
        double rfInt = (rf-1)*100;
        assert rfInt < 10000 : rfInt + " should neve be more then a 10000. Range was " + DateUtil.format(start, end) + " value was " + rf;
        return rfInt;
    }

    public static TableReportService get() {
        return ServiceUtil.requireService(TableReportService.class);
    }

    public void appendPositionsSection(HtmlRepresenter result) {
        // Casts the current page to FilterPage, so this works only while a backtest filter page is
        // shown.
        DateRangeVodel r = ((FilterPage)Env.getPage()).backtest.chart.range;
         
        // A partial chart range adds a red note saying that only positions active within the shown
        // dates are listed.
        if (r.isFullRange()) {
            result.append("<div> <h2>Positions </h2>", "positions");     
        } else {
            result.append("<div> <h2>Positions </h2><h3 style='color:red' title='for example, if you held GE from July 2002 to October, your GE position would be included if you are looking at Aug 2002'> Only includes positions that were active anytime between "+DateUtil.format(r.getBeginDate(), r.getEndDate())+" </h3></div>", "positions");
        }
       
    }

    public EyeTable comparePositions(EyeTable table1, EyeTable table) {
        // Both trade tables are compared on the fixed column indexes 1 and 7.
        return new CompareTableStory().report(table1, table, 1,7);
    }

    public EyeTable comparePositions(File first, File second) {
        // Each saved record must provide a "tradeTable" entry, which is then compared by the table
        // overload.
        EyeRecord firstRecord = EyeRecord.load(first);
        EyeRecord secondRecord = EyeRecord.load(second);
        watch.report("Loaded record");
        return comparePositions((EyeTable)firstRecord.require("tradeTable"), (EyeTable)secondRecord.require("tradeTable"));
    }

    /** Creates aggregated reports fo how well we are doing on some records:  yearly proft, time with position. */
    public String createBacktestHighlightTimeReport(TimeTableModel table, EyeTableModel posTable, String tag) {
        config("Report for " + table);
        HtmlRepresenter result = new HtmlRepresenter("highlight");
        EyeTable htable = createScoreHighlights(table, tag);
        new TickerSummaryStory(table).appendReport(posTable, htable);
        String summary = DateUtil.format(table.getFirstDate(), table.getLastDate());
        // Column 0's label is replaced by the table's first-to-last date range.
        htable.setLabel(0,summary);
        result.append(htable, "first");
        return result.toHtml();
    }
    
    
    /** Creates aggregated reports fo how well we are doing on some records:  yearly profti, time with position. */
    public String createHighlightTimeReport(TimeTableModel table, String tag) {
        config("Report for " + table +" of " +tag);
        HtmlRepresenter result = new HtmlRepresenter("highlight");
        EyeTable htable = createScoreHighlights(table, tag);
        String summary = DateUtil.format(table.getFirstDate(), table.getLastDate());
        htable.setLabel(0,summary);
        result.append(htable, "first");
        return result.toHtml();
    }

    public String createPortfolioHighlightTimeReport(TimeTableModel table, EyeTableModel posTable, String tag) {
        // Everything runs inside a catch of Throwable. Any failure is reported and a fixed apology
        // text is returned, so callers always get a string.
        try {
            HtmlRepresenter result = new HtmlRepresenter("portfolio");
            // An empty table skips the trailing and position sections but still emits the overview
            // and summary key/value set below.
            if (table.getRowCount() > 0) {            
                TrailingYearlyStory trailing = new TrailingYearlyStory();
                trailing.setData(table, null);
                EyeTable htable = trailing.createTable();
                if (table.getRowCount() > 0) {
                    config("Report for " + table);
                    // The daily stories are appended only when the trailing story found more than
                    // one score.
                    if (trailing.scores.length > 1) {
                        htable.getColumnNames().set(1, tag);
                        AbsoluteDailyStory dailyStory1 = new AbsoluteDailyStory();
                        dailyStory1.appendReport(table, htable);
                        DailyStory story = new DailyStory(dailyStory1);
                        story.appendReport(table, htable);
                    }
                }
                new TickerSummaryStory(table).appendReport(posTable, htable);
                result.append(htable, "positions");
            }
            // The overview and summary tables are looked up by name in the page environment rather
            // than passed in.
            TableVodel summaryTable = (TableVodel) Env.require("summaryTable");
            EyeTable overview = ((TableVodel) Env.require("overview")).getSource().getTable();
            assert overview != null : "Overview table missing";
            EyeTable data = summaryTable.getSource().getTable();
            assert data != null : "Summary table is missing";
            result.appendAsKeyValueSet("portfolio", overview, data);
            String s = result.toHtml();
            // A copy of the HTML is written only when the data.analysis logging category is
            // enabled.
            if (Log.isConfig("data.analysis")) {
                Log.save("portfolio.html", s, "data.analysis");
            }
            return s;
        }
        catch (Throwable e) {
            SwingRenderingService.get().report(e);
            // try and keep processing
            return "Sorry, we had a problem generating your portfolio summary report. Please send your logs to support@reports.example " +
            		"so we can figure out what the heck is going wrong!";
        }
    }

    public EyeTable createScoreHighlights(TimeTableModel table, String tag) {
        // The absolute daily story shapes the table first, and column 1 takes the tag as its
        // header. The relative DailyStory is then built from the absolute one, and both append
        // their rows to the same table.
        AbsoluteDailyStory dailyStory1 = new AbsoluteDailyStory();
        dailyStory1.setData(table, null);
        EyeTable htable = dailyStory1.createTable();
        htable.getColumnNames().set(1, tag);
        dailyStory1.appendReport(table, htable);
        DailyStory story = new DailyStory(dailyStory1);
        story.appendReport(table, htable);
        return htable;
    }

    /** Creates timeframe based stories for the data.
     @param benchmarkCol column of the benchmark in the model
     @param header Section to insert at top of page. may be null.
     @param footer Section to append at bottom of page.
     */
    public String createTimeReport(TimeTableModel model, Date start, Date end, EyeTableModel positions, int benchmarkCol, String header, String footer) {
        // Clearing these first means a failed or short run never exposes stories left over from a
        // previous report.
        timeReportGeoStory = null;
        timeReportSummaryStory = null;
        
        config("Report for " + model + " from " + DateUtil.format(start, end));
        // With fewer than two rows there is no return to measure, so a short HTML message is
        // returned instead of a report.
        if (model.getRowCount() < 2) {
            return "<HTML><h1>Must have at least two rows to create a summary report";
        }
        HtmlRepresenter result = new HtmlRepresenter("time");
        
        if (header != null) {
            result.insert(header);
        }
        
        // Only this story reads the model for monthly data. Its range and benchmark column must be
        // set before report runs.
        WorstMonthlyStory worstStory = new WorstMonthlyStory();
        
        worstStory.startRange = start;
        worstStory.endRange = end;
        worstStory.benchmarkCol = benchmarkCol;
        
        EyeTable htable = worstStory.report(model);
        result.append(htable, "worstMonthly");
        
        // The best, summary and percentile stories copy this story's benchmarkScores, so they must
        // be filled here.
        assert worstStory.benchmarkScores != null;
        BestMonthlyStory bestStory = new BestMonthlyStory();
        // reuse the data already calculated by the worst story
        htable = bestStory.report(worstStory);
        result.append(htable, "bestMonthly");
        
        timeReportSummaryStory = new SummaryMonthlyStory();
        htable = timeReportSummaryStory.report(worstStory);
        result.append(htable, "summaryMonthly");
        
        PercentileMonthlyStory perStory = new PercentileMonthlyStory();
        htable = perStory.report(worstStory);
        result.append(htable, "percentileMonthly");
        
        // The yearly and trailing stories read the model again, using the same range and the
        // benchmark column chosen for the worst story.
        SummaryYearlyStory yearlyStory = new SummaryYearlyStory();
        yearlyStory.startRange = start;
        yearlyStory.endRange = end;
        yearlyStory.benchmarkCol = worstStory.benchmarkCol;
        
        htable = yearlyStory.report(model);
        result.append(htable, "summaryYearly");
       
        TrailingYearlyStory trailing = new TrailingYearlyStory();
        trailing.startRange = start;
        trailing.endRange = end;
        trailing.benchmarkCol = worstStory.benchmarkCol;
        htable = trailing.report(model);
        AbsoluteDailyStory dailyStory1 = new AbsoluteDailyStory();
        dailyStory1.appendReport(model, htable);
        DailyStory dailyStory = new DailyStory(dailyStory1);
        // Passes the trailing story's variable scores to the daily story, so its rows carry values
        // for the same variable columns.
        dailyStory.varScores = trailing.varScores;
        dailyStory.appendReport(model, htable);        
        result.append(htable, "trailingYearly");
        timeReportGeoStory = dailyStory;
        // Without a position table the report ends after the trailing-yearly section, with just
        // the footer added.
        if (positions != null) {
            appendPositionsSection(result);

            TickerPercentileStory percStory = new   TickerPercentileStory();
            htable = percStory.report(positions);
            
            result.append("<div id='percentile'>", "positions");
            result.append(htable, "percentile");
            
            TickerSummaryStory sumStory = new   TickerSummaryStory(model);
            htable = sumStory.report(positions);
            
            result.append("<div id='posSummary'>", "positions");
            result.append(htable, "posSummary");
            
        }
        // The header was inserted at the top, and the footer always goes last.
        result.append(footer);
        return result.toHtml();
    }

    public double getAlpha(TimeTableModel model) {
        // Alpha comes from a DailyStory built on an absolute story, with both fed the same model
        // before calcAlpha runs.
        AbsoluteDailyStory dailyStory1 = new AbsoluteDailyStory();
        dailyStory1.setData(model, null);
        DailyStory dailyStory = new DailyStory(dailyStory1);
        dailyStory.setData(model, null);        
        
        return dailyStory.calcAlpha();
    }

    public String getCss() {
        return HtmlRepresenter.tableCss();
    }

    public File getCurrentBacktest() {
        return new File(Log.loggingDir.getAbsolutePath()+"/server/backtest_response.yyml.txt");
    }

    public String getReportDir() {
        // Reports go into a backtest/ or model/ subfolder, depending on whether the current page
        // is a filter page.
        init();
        String page = dir;
        String s;
        if (Env.getPage() instanceof FilterPage) {
            s = page + "backtest/";
        } else {
            s = page + "model/";
        }
        
        return s;
    }


    @Override
    public boolean isCritical() {
        return false;
    }

    /** save to a file and let them see that!*/
    public File saveTimeReport(String string) {
        File f;
        // The file label comes from the page: the backtest title and chart range, or the security
        // label, trading model and view range. It is then turned into a file name.
        String title = Env.getPage().getSimpleLabel();
        String fileLabel;
        if (Env.getPage() instanceof FilterPage) {
            String range = ((FilterPage) Env.getPage()).backtest.chart.range.toRangeString();
            fileLabel = "backtest/"+title+"-from-"+range;
        } else {
            StrackPage p = (StrackPage) Env.getPage();
            String s = p.getTradingModelLabel();
            if (s == null) {
                s = " buy and hold";
            } else {
                s=" "+s;
            }
            String f1 = "model/" + ((StrackSummaryVodel)p.summary).sec.getValue().getLabel()+s;
            fileLabel = f1 + "-from-" + p.viewGraph.range.toRangeString();
        }
        String file = StringUtil.toFileName(fileLabel);
        // save a copy with the range
        String name = dir + "" + file +".html";
        f = new File(name);
        // An existing file is not overwritten at first. Numbered names are tried instead; if
        // report.html and report.1.html exist, the report is saved as report.2.html.
        for (int i = 0; i < 1000; i++) {
            if (f.exists()) {
                // keep going til we get a hit
                name = dir + "" + file + "."+(i+1)+".html";
                f = new File(name);
            } else {
                break;
            }
        }
        FileUtil.save(f, string);
        // Backtest pages also get copies of the server's response and request logs, stored under a
        // folder named after the report.
        if (Env.getPage() instanceof FilterPage) {
            File backtest = getCurrentBacktest();
            if (backtest.exists()) {
                try {
                    String yyml = name.replace("backtest", "backtest/yyml");
                    // For a report x.html the response copy goes to x/response.yyml.txt, and the
                    // request copy to x/request..yyml.txt.
                    String response = name.replace(".html", "/response.yyml.txt");
                    FileUtils.copyFile(backtest, new File(response));
                    File fileX = new File(Log.loggingDir.getAbsolutePath()+"/server/backtest_request.yyml.txt");
                    String request = response.replace("response", "request.");
                    FileUtils.copyFile(fileX, new File(request));
                } catch (Throwable t) {
                    // A failed copy is reported to the admin and does not stop the report save
                    // that already happened.
                    ServiceEnv.adminReport(t);
                }
            } else {
                assert false : "Should always have a siaved logging dir";
            }
        }
        try {
            // The canonical path is used only for the message; if it fails, the built name is
            // shown instead.
            name = f.getCanonicalPath();
        }
        catch (IOException e) {
            ServiceEnv.adminReport(e);
        }
        ServiceEnv.report("Saved report in "+name);        
        return f;
    }

    
    @Override
    protected void init() {
        dir = EyeConstants.getPublicEqDir()+"reports//";
    }

    
}
