package org.lanvira.kel.admin;

import org.antlr.v4.runtime.Token;

/**
 * A position in a Kel source file: the file, the row (the token's line, from 1) and the
 * column (the token's 0-based position in that line).
 */
public class SourceLocation {
	SourceFile file;
	int row;
	int col;

	public SourceLocation(Token token) {
		this.file = SourceFile.get(token.getInputStream());
		this.row = token.getLine();
		this.col = token.getCharPositionInLine();
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public SourceFile getFile() {
		return file;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		result = prime * result + row;
		result = prime * result + col;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SourceLocation other = (SourceLocation) obj;
		return file == other.file && row == other.row && col == other.col;
	}
}
