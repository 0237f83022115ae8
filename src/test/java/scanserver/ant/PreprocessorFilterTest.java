/*
 * Checks PreprocessorFilter by passing scripts through an Ant filter chain, each time with a list
 * of names defined from the start. The tests compare the text that comes out. Directive lines and
 * lines that start with # disappear, and of the lines between #IFDEF, #IFNDEF, #ELSE and #ENDIF
 * only the branch whose condition holds remains, with #DEFINE and #UNDEF changing the names for
 * the lines after them.
 */
package scanserver.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.filters.util.ChainReaderHelper;
import org.apache.tools.ant.types.FilterChain;
import org.apache.tools.ant.util.FileUtils;
import org.junit.jupiter.api.Test;

class PreprocessorFilterTest {

	/** Runs the text through an Ant filter chain holding the preprocessor, as the script copy does. */
	private static String preprocess(String text, String... defs) throws Exception {
		// The helper wraps the StringReader in the chain's filters, and readFully reads the
		// filtered text to its end.
		Project project = new Project();
		project.init();
		FilterChain chain = new FilterChain();
		chain.setProject(project);
		chain.add(new PreprocessorFilter(List.of(defs)));
		ChainReaderHelper helper = new ChainReaderHelper();
		helper.setProject(project);
		helper.setPrimaryReader(new StringReader(text));
		Vector<FilterChain> chains = new Vector<>();
		chains.add(chain);
		helper.setFilterChains(chains);
		try (Reader r = helper.getAssembledReader()) {
			return FileUtils.readFully(r);
		}
	}

	@Test
	void keepsTheBranchOfEachConditionAndDropsDirectives() throws Exception {
		String script = String.join("\n",
				"a;",
				"#IFDEF AZURE",
				"azure;",
				"#ELSE",
				"plain;",
				"#ENDIF",
				"#IFNDEF AZURE",
				"notazure;",
				"#ENDIF",
				"# a comment",
				"b;", "");
		// With no names defined, the #ELSE branch and the #IFNDEF block are kept and "# a comment"
		// is dropped along with the directives.
		assertEquals("a;\nplain;\nnotazure;\nb;\n", preprocess(script));
		assertEquals("a;\nazure;\nb;\n", preprocess(script, "AZURE"));
	}

	@Test
	void defineAndUndefChangeLaterConditions() throws Exception {
		String script = String.join("\n",
				"#DEFINE X",
				"#IFDEF X", "x1;", "#ENDIF",
				"#UNDEF X",
				"#IFDEF X", "x2;", "#ELSE", "nox;", "#ENDIF", "");
		// X is defined for the first block only; after #UNDEF the second block takes its #ELSE.
		assertEquals("x1;\nnox;\n", preprocess(script));
	}

	@Test
	void nestedBlocksUnderASkippedParentStaySkipped() throws Exception {
		String script = String.join("\n",
				"#IFDEF A",
				"a;",
				"#IFDEF B", "ab;", "#ELSE", "anotb;", "#ENDIF",
				"#ELSE",
				"#IFDEF B", "notab;", "#ELSE", "neither;", "#ENDIF",
				"#ENDIF",
				"end;", "");
		assertEquals("a;\nab;\nend;\n", preprocess(script, "A", "B"));
		// With A only, the inner #IFDEF B is decided inside A's branch and falls to its #ELSE.
		assertEquals("a;\nanotb;\nend;\n", preprocess(script, "A"));
		// With B only, the outer #ELSE is taken and only its own inner block is decided; the inner
		// block under A stays skipped although B is defined.
		assertEquals("notab;\nend;\n", preprocess(script, "B"));
		assertEquals("neither;\nend;\n", preprocess(script));
	}
}
