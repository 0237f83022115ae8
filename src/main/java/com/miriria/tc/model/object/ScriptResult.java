package com.miriria.tc.model.object;

/**
 * What a job script's page hook answers: the page's separation, whether the page is kept, and
 * whether the operation goes on.
 */
public class ScriptResult {

	public enum ScriptResultConsts {
		SepDefault, SepNone, SepNewDoc, SepNewFolder, KeepImage, DiscardImage, AbortOp
	}

	private ScriptResultConsts separation = ScriptResultConsts.SepDefault;
	private ScriptResultConsts retention = ScriptResultConsts.KeepImage;
	private ScriptResultConsts operation;

	public ScriptResultConsts getSeparation() {
		return separation;
	}

	public void setSeparation(ScriptResultConsts separation) {
		this.separation = separation;
	}

	public ScriptResultConsts getRetention() {
		return retention;
	}

	public void setRetention(ScriptResultConsts retention) {
		this.retention = retention;
	}

	public ScriptResultConsts getOperation() {
		return operation;
	}

	public void setOperation(ScriptResultConsts operation) {
		this.operation = operation;
	}
}
