/*
 * Checks that getSpelling turns each Chinese character into toneless lowercase pinyin, taking the
 * first reading of a polyphone such as 重, and passes every other character through unchanged,
 * including emoji and full-width punctuation.
 */
package onez.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class CharacterParserTest {
	@Test
	public void hanziBecomeLowercaseToneless_firstReadingOthersKept() {
		assertEquals("zhangsan", CharacterParser.getSpelling("张三"));
		assertEquals("Tomli4hao!", CharacterParser.getSpelling("Tom李4号!"));
		assertEquals("nv", CharacterParser.getSpelling("女"));
		assertEquals("zhongxing", CharacterParser.getSpelling("重行"));
		assertEquals("a😀，b", CharacterParser.getSpelling("a😀，b"));
		assertEquals("", CharacterParser.getSpelling(""));
	}
}
