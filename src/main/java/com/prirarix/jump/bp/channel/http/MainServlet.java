package com.prirarix.jump.bp.channel.http;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.ThemeResolver;

/**
 * The application's DispatcherServlet. It publishes itself as the servlet-context attribute
 * named after this class, so that servlets outside it, such as ResourceServlet, can resolve the
 * same locale and theme.
 */
public class MainServlet extends DispatcherServlet {
    private static final long serialVersionUID = 1L;

    private LocaleResolver localeResolver;

    private ThemeResolver themeResolver;

    @Override
    protected void initStrategies(ApplicationContext context) {
        // The superclass runs first, so the dispatcher's own strategies are ready before these
        // copies are taken.
        super.initStrategies(context);
        this.localeResolver = this.getStrategy(context, LOCALE_RESOLVER_BEAN_NAME, LocaleResolver.class);
        this.themeResolver = this.getStrategy(context, THEME_RESOLVER_BEAN_NAME, ThemeResolver.class);
        // The servlet is published only after both resolvers are set, so ResourceServlet never
        // sees half-built fields.
        this.getServletContext().setAttribute(MainServlet.class.getName(), this);
    }

    /**
     * With no bean of that name, this falls back to the dispatcher's default strategy for the
     * type.
     */
    private <T> T getStrategy(ApplicationContext context, String name, Class<T> type) {
        try {
            return context.getBean(name, type);
        }
        catch (NoSuchBeanDefinitionException e) {
            return this.getDefaultStrategy(context, type);
        }
    }

    /**
     * Sets the request attributes that the dispatcher sets before it dispatches.
     */
    public void resetRequestAttributes(HttpServletRequest request) {
        // RequestContextUtils reads these attributes, so getLocale and getTheme outside the
        // dispatcher give the same results as inside it.
        request.setAttribute(WEB_APPLICATION_CONTEXT_ATTRIBUTE, this.getWebApplicationContext());
        request.setAttribute(LOCALE_RESOLVER_ATTRIBUTE, this.localeResolver);
        request.setAttribute(THEME_RESOLVER_ATTRIBUTE, this.themeResolver);
        request.setAttribute(THEME_SOURCE_ATTRIBUTE, this.getThemeSource());
    }
}
