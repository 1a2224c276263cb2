/*
 * Firestore models of a trainer's page template. A Template holds its layout sections in order,
 * uploaded videos and the intro home settings. TemplateLayout and TemplateItem each carry the
 * union of fields for every section or entry kind, so which fields are filled depends on the kind.
 * imageUrls is marked @Exclude and is only ever set in code. Every field has a default, so
 * Firestore can build each class with a no-argument constructor and leave absent keys as null.
 */
package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * A page template of the trainer's layout: its sections in order.
 */
data class Template(
    @get:PropertyName("layout") @set:PropertyName("layout") var templateLayouts: List<TemplateLayout>? = null,
    @get:PropertyName("media") @set:PropertyName("media") var media: List<TemplateVideo>? = null,
    @get:PropertyName("intro_home_config") @set:PropertyName("intro_home_config") var introHomeConfig: IntroHomeConfig? = null
) : Model()

/**
 * An uploaded video of the template, with its thumbnail.
 */
data class TemplateVideo(
    @get:PropertyName("url") @set:PropertyName("url") var url: String? = null,
    @get:PropertyName("thumbnail_url") @set:PropertyName("thumbnail_url") var thumbnailUrl: String? = null
)

/**
 * The intro home screen's banner button and programs heading.
 */
data class IntroHomeConfig(
    @get:PropertyName("banner_cta") @set:PropertyName("banner_cta") var bannerCta: BannerCta? = null,
    @get:PropertyName("programs") @set:PropertyName("programs") var programs: Programs? = null
) {
    /**
     * Mapped from banner_cta: the button's title and the link it opens. Either can be null when
     * the key is absent.
     */
    data class BannerCta(
        @get:PropertyName("button_title") @set:PropertyName("button_title") var buttonTitle: String? = null,
        @get:PropertyName("link") @set:PropertyName("link") var link: String? = null
    )

    /**
     * Mapped from programs; holds only the heading shown above the program list on the intro home
     * screen.
     */
    data class Programs(
        @get:PropertyName("heading_text") @set:PropertyName("heading_text") var headingText: String? = null
    )
}

/**
 * One section of a template (hero slider, about me, FAQ, testimonials, ...): type says which,
 * templateItems are its entries and imageUrls its images.
 */
data class TemplateLayout(
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = null,
    @get:PropertyName("enabled") @set:PropertyName("enabled") var enabled: Boolean? = null,
    @get:PropertyName("name") @set:PropertyName("name") var name: String? = null,
    @get:PropertyName("designation") @set:PropertyName("designation") var designation: String? = null,
    @get:PropertyName("description") @set:PropertyName("description") var description: String? = null,
    @get:PropertyName("heading") @set:PropertyName("heading") var heading: String? = null,
    @get:PropertyName("sub_heading") @set:PropertyName("sub_heading") var subHeading: String? = null,
    @get:PropertyName("categories") @set:PropertyName("categories") var categories: Categories? = null,
    @get:PropertyName("items") @set:PropertyName("items") var templateItems: List<TemplateItem>? = null,
    @get:PropertyName("video_type") @set:PropertyName("video_type") var videoType: String? = null,
    @get:PropertyName("video_url") @set:PropertyName("video_url") var videoUrl: String? = null,
    @get:PropertyName("video_enabled") @set:PropertyName("video_enabled") var videoEnabled: Boolean? = null,
    @get:PropertyName("thumbnail") @set:PropertyName("thumbnail") var thumbnail: TemplateMedia? = null,
    @get:Exclude @set:Exclude var imageUrls: List<TemplateMedia>? = null
) {
    /**
     * A section's category list with its own enabled flag, so the categories can be present yet
     * switched off.
     */
    data class Categories(
        @get:PropertyName("enabled") @set:PropertyName("enabled") var enabled: Boolean? = null,
        @get:PropertyName("items") @set:PropertyName("items") var items: List<Category>? = null
    )

    /**
     * A name and description pair of one category.
     */
    data class Category(
        @get:PropertyName("name") @set:PropertyName("name") var name: String? = null,
        @get:PropertyName("description") @set:PropertyName("description") var description: String? = null
    )
}

/**
 * One entry of a template section: a picture, a FAQ, a testimonial or a transformation.
 */
data class TemplateItem(
    @get:PropertyName("enabled") @set:PropertyName("enabled") var enabled: Boolean? = null,
    @get:PropertyName("url") @set:PropertyName("url") var url: String? = null,
    @get:PropertyName("title") @set:PropertyName("title") var title: String? = null,
    @get:PropertyName("description") @set:PropertyName("description") var description: String? = null,
    @get:PropertyName("heading") @set:PropertyName("heading") var heading: String? = null,
    @get:PropertyName("sub_heading") @set:PropertyName("sub_heading") var subHeading: String? = null,
    @get:PropertyName("question") @set:PropertyName("question") var question: String? = null,
    @get:PropertyName("answer") @set:PropertyName("answer") var answer: String? = null,
    @get:PropertyName("testimonial") @set:PropertyName("testimonial") var testimonial: String? = null,
    @get:PropertyName("user_profile") @set:PropertyName("user_profile") var userProfile: UserProfileUrl? = null,
    @get:PropertyName("user_profile_pic") @set:PropertyName("user_profile_pic") var userProfilePic: UserProfileUrl? = null,
    @get:PropertyName("user_name") @set:PropertyName("user_name") var user_name: String? = null,
    @get:PropertyName("userName") @set:PropertyName("userName") var userName: String? = null,
    @get:PropertyName("user_title") @set:PropertyName("user_title") var userTitle: String? = null,
    @get:PropertyName("instagram_handle") @set:PropertyName("instagram_handle") var instagramHandle: String? = null,
    @get:PropertyName("instagram_link") @set:PropertyName("instagram_link") var instagramLink: String? = null,
    @get:PropertyName("images") @set:PropertyName("images") var images: List<UserProfileUrl>? = null
)

/**
 * An image of a template section.
 */
data class TemplateMedia(
    @get:PropertyName("url") @set:PropertyName("url") var mediaUrl: String? = null
) {
    // Read-only alias for mediaUrl. @Exclude stops serialization from seeing a second "url"
    // property beside mediaUrl, which already maps to "url".
    val url: String?
        @Exclude get() = mediaUrl
}

/**
 * A static page (terms, privacy policy) of the trainer.
 */
data class PageContent(
    @get:PropertyName("title") @set:PropertyName("title") var title: String? = null,
    @get:PropertyName("content") @set:PropertyName("content") var content: String? = null
)

/**
 * The trainer's page settings: social and other links.
 */
data class PageSettings(
    @get:PropertyName("social_links") @set:PropertyName("social_links") var socialLinks: List<Link>? = null,
    @get:PropertyName("other_links") @set:PropertyName("other_links") var otherLinks: List<Link>? = null
) {
    /**
     * A name and URL pair, used for both the social links and the other links.
     */
    data class Link(
        @get:PropertyName("name") @set:PropertyName("name") var name: String? = null,
        @get:PropertyName("url") @set:PropertyName("url") var url: String? = null
    )
}
