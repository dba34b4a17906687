/*
 * An option entry whose code and label are fixed by the constructor. Only the checked flag can
 * change afterwards, through setChecked.
 */
package com.solbetro.roprocam.vo;

/**
 * 设置选项：发给设备的代码、显示的文字、是否选中。
 */
public class GraphicItem {

	private String code;
	private String label;
	private boolean checked;

	public GraphicItem(String code, String label, boolean checked) {
		this.code = code;
		this.label = label;
		this.checked = checked;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
