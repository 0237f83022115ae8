package daltetec.model.release;

import java.util.List;

import scanclient.model.Page;
import scanclient.model.annotations.Annotation;

/**
 * Page information taken from a page of a batch; the bookmark is null unless a subclass gives
 * one.
 */
public class PageInfoImpl implements ImageOutputUtils.PageInfoEx {

	private final Page page;
	private final List<Annotation> annotations;

	public PageInfoImpl(Page page, List<Annotation> annotations) {
		this.page = page;
		this.annotations = annotations;
	}

	@Override
	public double getDpiX() {
		return page.getDpiX();
	}

	@Override
	public double getDpiY() {
		return page.getDpiY();
	}

	@Override
	public List<Annotation> getAnnotations() {
		return annotations;
	}

	@Override
	public String getBookmark() {
		return null;
	}
}
