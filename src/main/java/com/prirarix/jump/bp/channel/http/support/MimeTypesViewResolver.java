/*
 * Chooses a view by media type. At startup it gathers the other view resolvers and the default
 * views from the Spring context, sorts them by order, and takes a MimeTypes bean if one exists.
 * For each view name it works out the wanted media types from the name's file extension, or else
 * from the current request. It then asks every delegate resolver for a view and appends the
 * default views. It returns the first candidate whose content type fits the earliest wanted type
 * in list order. With no match it returns either a view that answers 406 or null, as configured.
 */
package com.prirarix.jump.bp.channel.http.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.core.OrderComparator;
import org.springframework.core.Ordered;
import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationObjectSupport;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

/**
 * 根据content-type选择渲染方式
 */
public class MimeTypesViewResolver extends WebApplicationObjectSupport implements Ordered, ViewResolver {

    private static final Logger logger = LoggerFactory.getLogger(MimeTypesViewResolver.class);
    /**
     * Highest precedence by default, so this resolver is asked before the delegates it wraps.
     */
    private int order = Ordered.HIGHEST_PRECEDENCE;
    /**
     * When false, a failed match returns null, letting the DispatcherServlet try the next resolver
     * in its chain.
     */
    private boolean useNotAcceptableStatusCode = false;
    private List<View> defaultViews;
    private List<ViewResolver> viewResolvers;
    /**
     * Default mapper, replaced by the first MimeTypes bean found at startup.
     */
    private MimeTypes mimeTypes = new MimeTypes();

    /**
     * 设置执行的次序
     */
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int getOrder() {
        return order;
    }


    /**
     * 设置当操作不上的content-type时是否使用 406 (Not Acceptable).
     */
    public void setUseNotAcceptableStatusCode(boolean useNotAcceptableStatusCode) {
        this.useNotAcceptableStatusCode = useNotAcceptableStatusCode;
    }
    public void setDefaultViews(List<View> defaultViews) {
        this.defaultViews = defaultViews;
    }
    public void setViewResolvers(List<ViewResolver> viewResolvers) {
        this.viewResolvers = viewResolvers;
    }

    protected void initServletContext(ServletContext servletContext) {
        // All ViewResolver beans are collected only when no resolvers were set explicitly; this
        // resolver skips itself so that resolveViewName does not call back into itself endlessly.
        if (this.viewResolvers == null) {
            Map<String, ViewResolver> matchingBeans =
                    BeanFactoryUtils.beansOfTypeIncludingAncestors(getApplicationContext(), ViewResolver.class);
            this.viewResolvers = new ArrayList<ViewResolver>(matchingBeans.size());
            for (ViewResolver viewResolver : matchingBeans.values()) {
                if (this == viewResolver) {
                    continue;
                }
                this.viewResolvers.add(viewResolver);
            }
        }

        if (this.viewResolvers.isEmpty()) {
            logger.warn("Did not find any ViewResolvers to delegate to; please configure them using the " +
                    "'viewResolvers' property on the ContentNegotiatingViewResolver");
        }

        // Delegates are consulted in this sorted order, so among views matching the same media
        // type, the one from the lowest-order resolver wins.
        OrderComparator.sort(this.viewResolvers);

        // Without explicit default views, every View bean becomes a candidate for every view name.
        if (this.defaultViews == null) {
            Map<String, View> matchingBeans =
                    BeanFactoryUtils.beansOfTypeIncludingAncestors(getApplicationContext(), View.class);
            this.defaultViews = new ArrayList<View>(matchingBeans.size());
            for (View view : matchingBeans.values()) {
                this.defaultViews.add(view);
            }
        }

        OrderComparator.sort(this.defaultViews);

        Map<String, MimeTypes> allMimeTypes = BeanFactoryUtils.beansOfTypeIncludingAncestors(getApplicationContext(), MimeTypes.class);
        // With several MimeTypes beans, whichever the map yields first is used.
        if (allMimeTypes.size() > 0) {
            this.mimeTypes = allMimeTypes.values().iterator().next();
        }
    }

    public View resolveViewName(String viewName, Locale locale) throws Exception {
        // 获取当前request
        RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
        // Throws IllegalArgumentException when no servlet request is bound to the current thread,
        // since the wanted media types may come from that request.
        Assert.isInstanceOf(ServletRequestAttributes.class, attrs);
        ServletRequestAttributes servletAttrs = (ServletRequestAttributes) attrs;

        MediaType requestAccept = null;
        // If the view name's file name maps to a media type, that single type is wanted and the
        // request is not consulted.
        MediaType templateMediaType = mimeTypes.getMediaTypeFromFilename(viewName);
        List<MediaType> requestedMediaTypes;
        if(templateMediaType != null) {
            requestedMediaTypes = Collections.singletonList(templateMediaType);
        } else {
            requestedMediaTypes = mimeTypes.getMediaTypes(servletAttrs.getRequest());
        }

        List<View> candidateViews = new ArrayList<View>();

        // Every delegate is asked; their non-null views come first, followed by the default views.
        for (ViewResolver viewResolver : viewResolvers) {
            View view = viewResolver.resolveViewName(viewName, locale);
            if (view != null) {
                candidateViews.add(view);
            }
        }

        if (!CollectionUtils.isEmpty(this.defaultViews)) {
            candidateViews.addAll(this.defaultViews);
        }

        View viewMatch = null;
        for (MediaType requestedType : requestedMediaTypes) {
            for (View candidateView : candidateViews) {
                // Views without a content type can never be chosen here.
                if (StringUtils.hasText(candidateView.getContentType())) {
                    MediaType responseMediaType = MediaType.parseMediaType(candidateView.getContentType());
                    if (requestedType.includes(responseMediaType)) {
                        requestAccept = requestedType;
                        viewMatch = candidateView;
                        break;
                    }
                }
            }

            // Ends the outer loop once the inner loop has found a match.
            if (viewMatch != null) {
                break;
            }
        }

        if (viewMatch != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Returning [" + viewMatch + "] based on requested media type '" +
                        requestAccept + "'");
            }
            return viewMatch;
        }

        if (useNotAcceptableStatusCode) {
            if (logger.isDebugEnabled()) {
                logger.debug("No acceptable view found; returning 406 (Not Acceptable) status code");
            }
            return notAcceptableView;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("No acceptable view found; returning null");
            }
            return null;
        }
    }

    /**
     * 406 (Not Acceptable) status code
     */
    private static final View notAcceptableView = new View() {

        @Override
        public String getContentType() {
            return null;
        }

        @Override
        public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
                throws Exception {
            response.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
        }
    };

}
