package com.cysalix.rflow.core.app.r.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cysalix.rflow.core.app.r.RAggregate;
import com.cysalix.rflow.core.common.keyvalue.Key;
import com.cysalix.rflow.core.common.table.KeysTableModel;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rcommons.R functions answer in the form their Java callers read: t-Test's numeric columns,
 * Read Text File's Auto Detect, the column lists of Set Data Type and Missing Values, Select
 * Rows' values, the object views; and Aggregate's call runs in R.
 */
public class RCommonsCallersTest {

	private static final String[] GENERICS = { "summary", "print", "str", "list" };

	@BeforeClass
	public static void startR() {
		RSessionTest.start(true);
		// the calls below give up while R is busy: wait until its start-up command has run
		RSessionTest.run("invisible()");
	}

	@AfterClass
	public static void stopR() {
		R.sessionManager().shutdown();
	}

	/** t-Test's X/Y and Test of Proportion's counts list the columns that pass "is.numeric". */
	@Test(timeout = 60000)
	public void namesFilteredByColumnTest() {
		assertArrayEquals(new String[] { "Sepal.Length", "Sepal.Width", "Petal.Length", "Petal.Width" },
				R.client().getNames("iris", true, "is.numeric", null));
	}

	/** Read Text File's Auto Detect: a quoted file path. */
	@Test(timeout = 60000)
	public void connectionInfoOfFilePath() {
		String path = new File("data.csv").getAbsolutePath();
		assertArrayEquals(new String[] { path, "file" },
				R.client().getConnectionInfo(RUtility.quotedPath(path)).get());
	}

	/** Set Data Type's Detect, Read Text File's type detection and Missing Values ask with limit 0. */
	@Test(timeout = 60000)
	public void limitZeroListsEveryColumn() {
		RObject iris = RObject.builder("iris").setType("list").setClasses("data.frame").build();
		RObjectSet columns = R.client().getObjects(iris, true, 0);
		assertEquals(5, columns.getObjects().size());
		assertEquals(5, columns.getSize());
	}

	/** Select Rows pastes the picked value into R code. */
	@Test(timeout = 60000)
	public void levelsComeAsRCode() throws Exception {
		String[] levels = RClient.rexpToStrings(R.client().silentTimeoutEvalGet(".rflowLevels(iris$Species)", 2000),
				null, null);
		assertEquals("\"setosa\"", levels[0]);
		assertEquals(50, R.client().evalGet("sum(iris$Species == " + levels[0] + ")").asInteger());
	}

	/** The object browser offers the summary, print and str views for a data frame. */
	@Test(timeout = 60000)
	public void genericsThatApplyToTheObject() {
		assertArrayEquals(new String[] { "summary", "print", "str" },
				R.client().getMethodRank(new String[] { "data.frame" }, GENERICS));
	}

	/** Aggregate, mean of mpg by am. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test(timeout = 60000)
	public void aggregateMakesItsObject() throws Exception {
		RAggregate op = new RAggregate();
		op.putValue(op.getKey("data"), "mtcars");
		op.putValue(op.getKey("output"), "agg");
		op.putValue(op.getKey("type"), "ave");
		((KeysTableModel) op.getValue((Key) op.getKey("targets"))).addNewRow("mpg");
		((KeysTableModel) op.getValue((Key) op.getKey("columns"))).addNewRow("am");
		R.client().eval(op.getRScript(false, true, null));
		assertEquals(2, R.client().evalGet("nrow(agg)").asInteger());
	}
}
