/*
 * Builds a Query by starting from all() and adding each token of the input through keyword(), with
 * readWord supplying tokens until the input ends.
 */
package com.telteno.fspms.api.search

import java.io.StreamTokenizer
import java.io.StringReader

object QueryParser {

    @Throws(IllegalArgumentException::class)
    fun parseQuery(queryString: String): Query {
        // Empty or blank input skips the loop and returns all() unchanged.
        var query = all()

        val tokenizer = StreamTokenizer(StringReader(queryString))
        // Clears the default number and comment handling, so digits stay inside words instead of
        // becoming numeric tokens.
        tokenizer.resetSyntax()
        tokenizer.wordChars('a'..'z')
        tokenizer.wordChars('A'..'Z')
        tokenizer.wordChars('0'..'9')
        tokenizer.whitespaceChars('\u0000'..' ')
        tokenizer.wordChars('_', '(', ')', '-', '=', '?', '.', ':', '*', '\\')
        // A quoted span arrives as one token without its quotes, so it may hold spaces.
        tokenizer.quoteChars('"', '\'')

        var word = tokenizer.readWord()
        while (word != null) {
            query = query.keyword(word)
            word = tokenizer.readWord()
        }

        return query
    }

    private fun StreamTokenizer.wordChars(chars: CharRange) = wordChars(chars.first.toInt(), chars.last.toInt())
    private fun StreamTokenizer.whitespaceChars(chars: CharRange) = whitespaceChars(chars.first.toInt(), chars.last.toInt())
    private fun StreamTokenizer.wordChars(vararg chars: Char) = chars.forEach { wordChars(it.toInt(), it.toInt()) }
    private fun StreamTokenizer.quoteChars(vararg chars: Char) = chars.forEach { quoteChar(it.toInt()) }

    private fun StreamTokenizer.readWord(): String? {
        val type = nextToken()
        // Characters given no class here, such as '+' or ',', come back as ordinary tokens and
        // fail the whole query.
        return when (type) {
            StreamTokenizer.TT_WORD -> sval
            StreamTokenizer.TT_EOF -> null
            '"'.toInt(), '\''.toInt() -> sval
            else -> throw IllegalArgumentException("Unexpected token: $ttype")
        }
    }
}
